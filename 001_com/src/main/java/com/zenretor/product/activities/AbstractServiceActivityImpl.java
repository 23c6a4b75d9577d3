package com.zenretor.product.activities;

import com.zenretor.model.Organization;
import com.zenretor.model.events.ProcessEvent;
import com.zenretor.model.events.ServiceNotConfiguredEvent;
import com.zenretor.model.service.Account;
import com.zenretor.model.service.Service;
import com.zenretor.mongo.MongoHelper;
import com.zenretor.product.db.stores.AccountStore;
import com.zenretor.product.db.stores.EventStore;
import com.zenretor.product.integration.Accountable;
import com.zenretor.product.integration.ServiceRegistry;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.activity.AbstractActivityType;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import org.bson.types.ObjectId;

/**
 * Runs one service call per activity: check the configuration, build an event, run the call, store
 * the event, then move on.
 */
public abstract class AbstractServiceActivityImpl<T extends Activity, E extends ProcessEvent> extends AbstractActivityType<T> {
  protected Service service;
  protected Account account;
  protected ObjectId accountId;

  public AbstractServiceActivityImpl(Class<T> activityApiClass) {
    super(activityApiClass);
  }

  @Override
  public void parse(ActivityImpl activityImpl, T activity, WorkflowParser parser) {
    super.parse(activityImpl, activity, parser);

    // Resolve the service and its configuration
    ServiceRegistry registry = resolve(ServiceRegistry.class);
    this.service = registry.getService(getServiceKey());

    if (activity instanceof Accountable) {
      // Save account id
      this.accountId = MongoHelper.toObjectId(((Accountable) activity).getAccountId());

      // Check and maybe delete account id if the user is not authorized to access it
      checkAccountId((Accountable) activity, parser);
    } else {
      // Every activity of this kind must implement Accountable, or parsing fails.
      throw new RuntimeException("" + activity.getClass().getName() + " should implement Accountable.");
    }
  }

  @Override
  public void execute(ActivityInstanceImpl activityInstance) {
    // With an unconfigured service no call is made; the instance ends and propagates to its parent
    // instead of moving on.
    if (isServiceProperlyConfigured()) {
      // Creates a new service event instance
      E event = createEvent(activityInstance);

      // Validates the service configuration and logs errors in the event instance
      boolean valid = validateConfiguration(activityInstance, event);

      // The event is stored in either branch; an invalid configuration still moves on.
      if (valid) {
        // Processes the event (continue, onwards)
        boolean continueExecution = execute(activityInstance, event);

        // Insert event
        resolve(EventStore.class).insert(event);

        // Do nothing if we want to keep the activity open, or onwards.
        if (continueExecution) {
          activityInstance.onwards();
        }
      } else {
        // Insert event
        resolve(EventStore.class).insert(event);

        // Onwards
        activityInstance.onwards();
      }
    } else {
      ServiceNotConfiguredEvent event = new ServiceNotConfiguredEvent(activityInstance, service);
      resolve(EventStore.class).insert(event);

      activityInstance.endAndPropagateToParent();
    }
  }

  /**
   * Both checks run even when the first fails, so a null id also gives the deleted-account message
   * and the second log replaces the first.
   */
  protected boolean validateConfiguration(ActivityInstanceImpl activityInstance, E event) {
    boolean valid = true;

    if (accountId == null) {
      // Validate 'account' property
      event.error(true);
      event.logs("You have not configured any " + getServiceName() + " account for this activity. Please add a " + getServiceName() + " account to this activity.");

      valid = false;
    }

    // Find account
    this.account = findAccount();

    if (this.account == null) {
      // Log error
      event.error = true;
      event.logs = "The " + getServiceName() + " account was deleted. Please add a new " + getServiceName() + " account to this activity.";

      valid = false;
    }

    return valid;
  }

  /**
   * To be overwritten by the activity type implementation.
   */
  protected Account findAccount() {
    return resolve(AccountStore.class).findById(accountId);
  }

  /**
   * To be overwritten by the activity type implementation.
   */
  protected abstract boolean execute(ActivityInstanceImpl activityInstance, E event);

  protected void checkAccountId(Accountable activity, WorkflowParser parser) {
    // If the current API request has not enough permissions to the linked service account, it should not be possible to link it.
    // The account link is removed if it is not authorized.
    if (accountId != null && !isAuthorized(accountId, resolve(AccountStore.class))) {
      activity.setAccountId(null);
      parser.addError("Not existing or unauthorized %s account: %s", getServiceName(), accountId);
      accountId = null;
    }
  }

  protected boolean isAuthorized(ObjectId accountId, AccountStore accountStore) {
    RequestContext requestContext = RequestContext.current();
    // Without a request context, e.g. outside an API call, no account counts as authorized.
    if (requestContext == null) {
      return false;
    }

    Organization organization = requestContext.getAuthenticatedOrganization();
    Account account = accountStore.findAccountViewOrRestricted(organization, null, getServiceKey(), accountId);
    return account != null;
  }

  /**
   * To be overwritten by the activity type implementation. Must return an empty instance of the event for the current event.
   */
  protected abstract E createEvent(ActivityInstanceImpl activityInstance);

  protected abstract String getServiceKey();

  protected String getServiceName() {
    // Falls back to the key when the registry has no service for it.
    return (service != null) ? service.getName() : getServiceKey();
  }

  protected boolean isServiceProperlyConfigured() {
    return service != null && service.isProperlyConfigured();
  }
}
