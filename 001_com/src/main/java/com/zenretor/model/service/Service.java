package com.zenretor.model.service;

import com.zenretor.Configuration;
import com.zenretor.controllers.model.ReferenceFilter;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.acl.OrganizationIdentity;
import com.zenretor.product.acl.UserIdentity;
import com.zenretor.product.db.stores.AccountStore;
import com.zenretor.product.integration.ServiceRegistry;
import com.zenretor.rest.FileStream;
import com.zenretor.util.Maps;
import com.zenretor.workflow.api.types.ChoiceOption;
import com.zenretor.workflow.impl.activity.ActivityDescriptor;
import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.configuration.Startable;

import java.util.List;
import java.util.Properties;

import org.bson.types.ObjectId;

/**
 * Base for integrated services: brew fetches dependencies, then start registers the service so it
 * can be looked up.
 */
public abstract class Service implements Brewable, Startable {

  /**
   * store in which created service accounts are persisted
   */
  protected AccountStore accountStore;

  @Override
  public void brew(Brewery brewery) {
    // Must run before createAccount, which persists through this store.
    this.accountStore = brewery.get(AccountStore.class);
  }

  @Override
  public void start(Brewery brewery) {
    ServiceRegistry serviceRegistry = brewery.get(ServiceRegistry.class);
    // Registration happens in start, after brewing, so the registry is only used once all
    // components are brewed.
    serviceRegistry.registerService(this);
  }

  public abstract String getKey();

  public abstract String getName();

  public abstract String getDescription();

  public abstract String getIcon();

  public abstract String getFeature();

  public ServiceDescriptor getServiceDescriptor(User actor) {
    ServiceDescriptor serviceDescriptor = new ServiceDescriptor();
    serviceDescriptor.key = getKey();
    serviceDescriptor.name = getName();
    serviceDescriptor.description = getDescription();
    serviceDescriptor.icon = getIcon();
    serviceDescriptor.actionTypes = getActionDescriptors(actor);

    // Action types are flagged rather than hidden when configuration is incomplete; null action
    // lists are skipped.
    if (serviceDescriptor.actionTypes != null && !isProperlyConfigured()) {
      serviceDescriptor.actionTypes.stream().forEach(activityDescriptor -> activityDescriptor.setMisconfigured(true));
    }

    serviceDescriptor.triggerTypes = getTriggerDescriptors(actor);
    serviceDescriptor.feature = getFeature();

    return serviceDescriptor;
  }

  public String getOauthCallbackUrl(Configuration configuration) {
    // The callback is shared by all services; the state value tells the services apart.
    return configuration.getBaseUrl() + "/api/v1/oauth_callback";
  }

  /**
   * If this service uses accounts, then this method should return the service
   * specific path to which the user needs to be directed in order to authenticate
   * for this service.
   */
  public String getOauthStartRedirectUrl(User actor, Organization organization, Account account, String state) {
    return null;
  }

  /**
   * If this service uses accounts, then this method should return the service
   * specific path to which the user needs to be directed in order to authorize
   * this service.
   */
  public String getAuthorizationUrl() {
    return null;
  }

  /**
   * @return the index at which this service should be ordered, or null if none.
   */
  public Integer getOrderingIndex() {
    return null;
  }

  /**
   * @return the icon used for the service
   */
  public FileStream getIconFileStream() {
    return null;
  }

  /**
   * @return all actions that can be performed within this service
   */
  public List<ActivityDescriptor> getActionDescriptors(User actor) {
    return null;
  }

  /**
   * @return all triggers that can be used within this service
   */
  public List<ActivityDescriptor> getTriggerDescriptors(User actor) {
    return null;
  }

  public List<ChoiceOption> getDynamicChoiceOptions(String optionsKey, Account account) {
    return null;
  }

  public Maps<String, Object> buildObjectId(Account account) {
    // Example: for service key "box" and an account with id A, the result is {serviceKey: "box",
    // accountId: A}; without an account only serviceKey is set.
    Maps<String, Object> referenceId = Maps.hashMap().put("serviceKey", getKey());
    if (account != null) {
      referenceId.put("accountId", account.id);
    }
    return referenceId;
  }

  public List<Reference> getReferences(Account account, ReferenceFilter filter) {
    return null;
  }

  public void setConfigurations(Properties configurations) {
  }

  /**
   * Creates a service account through the service, grants the user view access
   * and the organization restricted access, and persists it.
   */
  public Account createAccount(ObjectId organizationId, User user, String code) {
    // Delegates to the service-specific overload; a null result means nothing is created or
    // stored.
    Account account = createAccount(user, code);
    if (account != null) {
      AccessControlList access = new AccessControlList();
      access.permission(new UserIdentity(user.id), "view");
      // The creator gets view access and the organization gets restricted access; unlike onCreate,
      // no edit permission is granted.
      access.permission(new OrganizationIdentity(organizationId), "restricted");

      // Overwrites any service key, user or access the service may have set before the account is
      // stored.
      account.serviceKey(getKey()).userId(user.id).access(access);
      accountStore.insertAccount(account);
    }
    return account;
  }

  public Account createAccount(User user, String code) {
    return null; // Nothing to do in the default case, overwrite in service.
  }

  public Account updateAccount(ObjectId accountId, User user, String code) {
    return null; // Nothing to do in the default case, overwrite in service.
  }

  /**
   * When false, getServiceDescriptor marks every action type as misconfigured.
   */
  public boolean isProperlyConfigured() {
    return true;
  }

  public boolean isPublic() {
    return true;
  }

  public Object getObject(ObjectId organizationId, Account account, Object reference) {
    return null;
  }

  public List<InputDescriptor> getInputByResource(Account account, String resourceId, String optionalId) {
    return null;
  }

}
