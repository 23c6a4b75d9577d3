/*
 * Exposes REST endpoints for integration services: listing and icons, a two-step OAuth connection,
 * account create/read/update/delete, option, input and reference lookups delegated to the service,
 * and locking and ending external action instances. Nearly every endpoint first calls
 * checkServiceAvailable, which resolves the service by key and checks its feature and
 * configuration. oauthStart stores an AuthenticationState with a random state token that expires
 * after 20 minutes. oauthCallback later finds that record by the token, creates or updates the
 * account, and deletes the record. Action instances are locked by one call and finished by
 * another, which sends a workflow message and removes the stored instance.
 */
package com.zenretor.controllers;

import com.zenretor.controllers.model.EmptyObject;
import com.zenretor.controllers.model.OauthStartRequest;
import com.zenretor.controllers.model.OauthStartResponse;
import com.zenretor.controllers.model.ReferenceFilter;
import com.zenretor.db.RequestLogger;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.service.Account;
import com.zenretor.model.service.ActionInstance;
import com.zenretor.model.service.ActionInstanceEnd;
import com.zenretor.model.service.AuthenticationState;
import com.zenretor.model.service.OauthAccount;
import com.zenretor.model.service.Reference;
import com.zenretor.model.service.Service;
import com.zenretor.model.service.ServiceDescriptor;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.stores.AccountStore;
import com.zenretor.product.db.stores.ActionInstanceStore;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.FeatureStore;
import com.zenretor.product.db.stores.identity.AuthenticationStateStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.integration.ServiceRegistry;
import com.zenretor.product.task.Case;
import com.zenretor.rest.Authorization;
import com.zenretor.rest.Authorized;
import com.zenretor.rest.Body;
import com.zenretor.rest.DefaultLong;
import com.zenretor.rest.Delete;
import com.zenretor.rest.FileStream;
import com.zenretor.rest.Get;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.rest.PathParam;
import com.zenretor.rest.Post;
import com.zenretor.rest.Put;
import com.zenretor.rest.QueryParam;
import com.zenretor.rest.RequestContext;
import com.zenretor.rest.Secured;
import com.zenretor.workflow.api.WorkflowEngine;
import com.zenretor.workflow.api.model.Message;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.api.types.ChoiceOption;
import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.ForbiddenException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.util.Time;

import java.security.SecureRandom;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.bson.types.ObjectId;

public class ServiceController extends AbstractController {

  /**
   * Number of alphanumeric characters in the OAuth state token generated in oauthStart.
   */
  public static final int TOKEN_LENGTH = 36;

  /**
   * Shared source of randomness for state tokens, so a token cannot be predicted from earlier
   * ones.
   */
  private static final SecureRandom STATE_RANDOM = new SecureRandom();

  @Secured
  @Get("/{organizationKey}/services")
  public List<ServiceDescriptor> getServices(@Authorized User actor, @PathParam("organizationKey") Organization organization) {
    // The registry decides which services are listed for this organization and actor.
    return resolve(ServiceRegistry.class).getServices(organization, actor);
  }

  @Secured
  @Get("/{organizationKey}/services/{serviceKey}/icon")
  public FileStream getServiceIcon(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("serviceKey") String serviceKey) {

    // Passing a null organization id makes the availability check use the actor's own features.
    Service service = checkServiceAvailable(null, actor, serviceKey);

    FileStream iconFileStream = service.getIconFileStream();
    // A service without an icon answers not found instead of an empty stream.
    NotFoundException.checkNotNull(iconFileStream);
    return iconFileStream;
  }

  @Secured
  @Post("/{organizationKey}/services/oauth/start")
  public OauthStartResponse oauthStart(@Authorized User actor, @PathParam("organizationKey") Organization organization, @Body OauthStartRequest oauthStartRequest) {
    Service service = checkServiceAvailable(null, actor, oauthStartRequest.serviceKey);
    Account account = null;
    // An accountId means reconnecting an existing account. It must exist and belong to the actor,
    // and both a missing and a foreign account give the same not-found message.
    if (oauthStartRequest.accountId != null) {
      account = resolve(AccountStore.class).findById(oauthStartRequest.accountId);
      NotFoundException.checkTrue(account != null && actor.id.equals(account.getUserId()), "The account does not exist.");
    }
    // The state record ties the later callback to the user, organization, service and return path.
    // With start and end both 0 and letters and numbers enabled, RandomStringUtils draws only
    // ASCII letters and digits from STATE_RANDOM.
    AuthenticationState authenticationState = new AuthenticationState()
        .userId(actor.id)
        .organizationId(organization.id)
        .state(RandomStringUtils.random(TOKEN_LENGTH, 0, 0, true, true, null, STATE_RANDOM))
        .serviceKey(oauthStartRequest.serviceKey)
        .path(oauthStartRequest.path)
        .userId(actor.id)
        .expires(Time.now().plusMinutes(20));
    if (account != null) {
      authenticationState.accountId(account.getId());
    }
    // The record is stored before the redirect URL is built, so it already exists when the
    // provider calls back.
    resolve(AuthenticationStateStore.class).insert(authenticationState);

    // The state token is handed to the service to embed in the provider redirect; the callback's
    // state parameter is matched against it.
    String oauthStartRedirectUrl = service.getOauthStartRedirectUrl(actor, organization, account, authenticationState.state);
    return new OauthStartResponse()
      .oauthStartRedirectUrl(oauthStartRedirectUrl);
  }

  @Get("/oauth_callback")
  public String oauthCallback(@QueryParam("state") String state, @QueryParam("code") String code, @QueryParam("error") String error, RequestContext requestContext) {
    // An unknown state token is rejected with a bad request before any account work.
    AuthenticationState authenticationState = resolve(AuthenticationStateStore.class).findByState(state);
    BadRequestException.checkNotNull(authenticationState, "Couldn't find matching, valid authorization start");

    boolean accessDenied = false;
    if (error != null) {
      // only a denial by the user is handled, any other OAuth error aborts the callback
      if ("access_denied".equalsIgnoreCase(error)) {
        accessDenied = true;
      } else {
        // The state record is removed before throwing, so a failed callback cannot be replayed
        // with the same token.
        resolve(AuthenticationStateStore.class).delete(authenticationState);
        throw new RuntimeException("Unhandled OAuth error: "+error);
      }
    }

    User user = resolve(UserStore.class).findById(authenticationState.userId);

    // Here the organization id from the state record is set, so the feature is checked through
    // FeatureStore for that organization and user.
    Service service = checkServiceAvailable(authenticationState.organizationId, user, authenticationState.serviceKey);

    if (!accessDenied) {
      // Without a stored accountId a new account is created from the authorization code; otherwise
      // the existing account is updated with it.
      if (authenticationState.accountId == null) {
        service.createAccount(authenticationState.organizationId, user, code);
      } else {
        Account account = service.updateAccount(authenticationState.accountId, user, code);
        if (account != null) {
          // After a successful re-authorization the OAuth account's needsAuthorization value is
          // reset to null before saving.
          if (account instanceof OauthAccount) {
            ((OauthAccount)account).needsAuthorization(null);
          }
          resolve(AccountStore.class).saveAccount(account);
        }
      }
    }
    // The state record is deleted after both success and denial, making each token single-use.
    resolve(AuthenticationStateStore.class).delete(authenticationState);

    // The reply is a plain-text message rather than a serialized object.
    requestContext.setContentType("text/plain");

    // A user denial is reported with status 400, and a successful connection with OK.
    if (accessDenied) {
      requestContext.getHttpServletResponse().setStatus(400);
      return String.format("Access from %s to %s was denied.", "Zenvolor Workflow", service.getName());
    } else {
      requestContext.setStatusOK();
      return String.format("Access from %s to %s is established.", "Zenvolor Workflow", service.getName());
    }
  }

  /** throws {@link BadRequestException} and {@link ForbiddenException} if the service is not available */
  private Service checkServiceAvailable(ObjectId orgId, User actor, String serviceKey) {
    Service service = resolve(ServiceRegistry.class).getService(serviceKey);
    BadRequestException.checkNotNull(service, "The service with the key " + serviceKey + " doesn't exist.");

    FeatureStore featureStore = resolve(FeatureStore.class);
    // With orgId null, the actor's own feature set decides. With orgId set, FeatureStore decides
    // for that organization and actor. For example, the callback passes an id and takes the second
    // branch.
    if ((orgId == null && !actor.hasFeature(service.getFeature())) || (orgId != null && !featureStore.hasFeature(orgId, actor, service.getFeature()))) {
      throw new ForbiddenException("The service is not available.");
    }

    // The configuration check runs after the feature check, so an unavailable service gives 403
    // even when it is also misconfigured.
    BadRequestException.checkTrue(service.isProperlyConfigured(), "The service "+service.getName()+" is not properly configured. Please, consult your administrator.");
    return service;
  }

  @Secured(Authorization.ORGANIZATION_ADMIN)
  @Post(urls = {
      "/services/{serviceKey}/accounts",
      "/{organizationKey}/services/{serviceKey}/accounts",
  })
  public Account createAccount(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("serviceKey") String serviceKey, @Body Account account) {
    checkServiceAvailable(null, actor, serviceKey);

    // The body may omit the service key or repeat the path key. A body key "a" posted to service
    // "b" fails with a bad request.
    boolean serviceKeyMatches = (account.getServiceKey() == null)
      || serviceKey.equals(account.getServiceKey());

    BadRequestException.checkTrue(serviceKeyMatches, "Service key doesn't match");

    // Service key and owner are always overwritten from the path and the actor, whatever the body
    // sent.
    account.setServiceKey(serviceKey);
    account.setUserId(actor.id);
    account.onCreate(actor, organization);
    resolve(AccountStore.class).insertAccount(account);
    return account;
  }

  @Secured
  @Put(urls = {
          "/services/{serviceKey}/accounts/{accountId}",
          "/{organizationKey}/services/{serviceKey}/accounts/{accountId}",
  })
  public Account updateAccount(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("serviceKey") String serviceKey, @PathParam("accountId") ObjectId accountId, @Body PatchUpdate<Account> patchUpdate) {
    checkServiceAvailable(null, actor, serviceKey);

    Account account = resolve(AccountStore.class).findById(accountId);
    NotFoundException.checkNotNull(account, "The account does not exist.");
    // The owner may always update; anyone else needs "edit" access to the account in this
    // organization.
    boolean permitted = actor.getId().equals(account.getUserId()) || account.hasAccess(organization, actor, "edit");
    ForbiddenException.checkTrue(permitted, "You are not allowed to update the account.");
    // The account must belong to the service named in the path, so an id cannot be updated through
    // another service's URL.
    BadRequestException.checkTrue(serviceKey.equals(account.getServiceKey()), "The account does not belong to the service " + serviceKey+".");

    // The patch is built from the loaded account and the update body, then applied by the store,
    // whose returned account is sent back.
    Patch patch = resolve(AccountStore.class).createPatch(account, patchUpdate);

    account = resolve(AccountStore.class).updateAccount(patch);
    return account;
  }

  @Secured
  @Delete("/{organizationKey}/services/{serviceKey}/accounts/{accountId}")
  public void deleteAccount(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("serviceKey") String serviceKey, @PathParam("accountId") ObjectId accountId) {
    checkServiceAvailable(null, actor, serviceKey);

    // Being able to view the account is not enough to delete it; only the owner passes the check
    // below.
    Account account = resolve(AccountStore.class).findAccountView(organization, actor, serviceKey, accountId);
    NotFoundException.checkNotNull(account);

    if (!actor.id.equals(account.getUserId())) {
      throw new ForbiddenException("Account can only be deleted by the owner.");
    }

    resolve(AccountStore.class).delete(account.getId());
  }

  @Secured
  @Get(urls = {
          "/services/{serviceKey}/accounts",
          "/{organizationKey}/services/{serviceKey}/accounts",
  })
  public List<Account> getAccounts(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("serviceKey") String serviceKey, @QueryParam("excludeOwner") String excludeOwner) {
    checkServiceAvailable(null, actor, serviceKey);
    // Each returned account is rendered for the actor and organization before it is sent.
    List<Account> accounts = resolve(AccountStore.class).findAccountsViewOrRestricted(organization, actor, serviceKey, null);
    for (Account account : accounts) {
      account.render(actor, organization);
    }
    return accounts;
  }

  @Secured
  @Get(urls = {
      "/services/{serviceKey}/accounts/{accountId}",
      "/{organizationKey}/services/{serviceKey}/accounts/{accountId}",
  })
  public Account getAccount(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("serviceKey") String serviceKey, @PathParam("accountId") ObjectId accountId, @QueryParam("excludeOwner") String excludeOwner) {
    checkServiceAvailable(null, actor, serviceKey);
    Account account = resolve(AccountStore.class).findAccountViewOrRestricted(organization, actor, serviceKey, accountId);
    NotFoundException.checkNotNull(account);
    account.render(actor, organization);
    return account;
  }

  @Secured
  @Get(urls = {
          "/services/{serviceKey}/options/{optionsKey}",
          "/{organizationKey}/services/{serviceKey}/options/{optionsKey}",
          "/services/{serviceKey}/accounts/{accountId}/options/{optionsKey}",
          "/{organizationKey}/services/{serviceKey}/accounts/{accountId}/options/{optionsKey}",
  })
  public List<ChoiceOption> getSelectOptions(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("serviceKey") String serviceKey, @PathParam("accountId") ObjectId accountId, @PathParam("optionsKey") String optionsKey, @QueryParam("excludeOwner") String excludeOwner) {
    Service service = checkServiceAvailable(null, actor, serviceKey);
    // For the URLs without {accountId}, the id is null and is passed to the store as such.
    Account account = resolve(AccountStore.class).findAccountView(organization, actor, serviceKey, accountId);
    NotFoundException.checkNotNull(account);
    List<ChoiceOption> selectOptions = service.getDynamicChoiceOptions(optionsKey, account);
    // A null result from the service, such as an options key it does not know, answers not found.
    NotFoundException.checkNotNull(selectOptions);
    return selectOptions;
  }

  @Secured
  @Get(urls = {
          "/{organizationKey}/services/{serviceKey}/accounts/{accountId}/inputs/resource/{resourceId}",
          "/{organizationKey}/services/{serviceKey}/accounts/{accountId}/inputs/resource/{resourceId}/{optionalId}",
  })
  public List<InputDescriptor> getInputs(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("serviceKey") String serviceKey, @PathParam("accountId") ObjectId accountId, @PathParam("resourceId") String resourceId, @PathParam("optionalId") String optionalId) {
    Service service = checkServiceAvailable(null, actor, serviceKey);
    Account account = resolve(AccountStore.class).findAccountView(organization, actor, serviceKey, accountId);
    NotFoundException.checkNotNull(account);
    // optionalId is null when the shorter URL without {optionalId} is used.
    List<InputDescriptor> input = service.getInputByResource(account, resourceId,optionalId);
    NotFoundException.checkNotNull(input);
    return input;
  }

  @Secured
  @Get(urls = {
          "/services/{serviceKey}/accounts/{accountId}/references",
          "/{organizationKey}/services/{serviceKey}/accounts/{accountId}/references",
  })
  public List<Reference> getReferences(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("serviceKey") String serviceKey, @PathParam("accountId") ObjectId accountId, @QueryParam("q") String q, @QueryParam("pagesize") @DefaultLong(20) Long pagesize, @QueryParam("offset") @DefaultLong(0) Long offset, @QueryParam("parent") String parent, @QueryParam("pathTo") String pathTo, @QueryParam("excludeOwner") String excludeOwner) {
    Service service = checkServiceAvailable(null, actor, serviceKey);
    Account account = resolve(AccountStore.class).findAccountView(organization, actor, serviceKey, accountId);
    NotFoundException.checkNotNull(account);
    // Paging defaults to a page size of 20 starting at offset 0 when the query omits them.
    ReferenceFilter referenceFilter = new ReferenceFilter()
      .q(q)
      .offset(offset)
      .pagesize(pagesize)
      .parent(parent)
      .pathTo(pathTo);
    return service.getReferences(account, referenceFilter);
  }

  @Secured
  @Post("/{organizationKey}/services/{serviceKey}/actionInstances/lock")
  public ActionInstance lockActionInstance(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("serviceKey") String serviceKey, @Body ActionInstance actionInstance) {
    // External actions need both the Action.ExternalAction feature and an available service.
    actor.checkFeature("Action.ExternalAction");
    checkServiceAvailable(null, actor, serviceKey);
    String actionKey = actionInstance.getActionKey();
    // Only the action key is taken from the body. The store returns a locked instance for this
    // organization, service and key, or null when none is available.
    actionInstance = resolve(ActionInstanceStore.class).lockActionInstance(organization.id, serviceKey, actionKey);
    NotFoundException.checkNotNull(actionInstance, "No action instances to lock");
    return actionInstance;
  }

  @Secured
  @Post("/{organizationKey}/services/{serviceKey}/actionInstances/{actionInstanceId}/end")
  public EmptyObject endActionInstance(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("serviceKey") String serviceKey, @PathParam("actionInstanceId") ObjectId actionInstanceId, @Body ActionInstanceEnd actionInstanceEnd) {
    actor.checkFeature("Action.ExternalAction");
    checkServiceAvailable(null, actor, serviceKey);
    ActionInstance actionInstance = resolve(ActionInstanceStore.class).getActionInstance(organization.id, actionInstanceId);

    // The case is optional. It is loaded only when the action instance has a case id, so the
    // workflow message can carry it as transient data.
    ObjectId caseId = actionInstance.getCaseId();
    RequestLogger.setCaseId(caseId);
    Case caze = null;
    if (caseId != null) {
      RequestLogger.setCaseId(caseId);
      caze = resolve(CaseStore.class).find(caseId, organization.id);
    }
    WorkflowInstanceId workflowInstanceId = new WorkflowInstanceId(actionInstance.getWorkflowInstanceId().toString());
    // The message targets the activity instance waiting for this action, with the case, or null,
    // attached under Case.TRANSIENT_KEY_CASE.
    Message message = new Message()
      .workflowInstanceId(workflowInstanceId)
      .activityInstanceId(actionInstance.getActivityInstanceId())
      .transientDataOpt(Case.TRANSIENT_KEY_CASE, caze);
    WorkflowEngine workflowEngine = dependencies.get(WorkflowEngine.class);
    workflowEngine.send(message);

    // The stored action instance is deleted only after send returns, so it stays stored if sending
    // throws.
    resolve(ActionInstanceStore.class).delete(actionInstance);
    // Ending answers with an empty object rather than the removed instance.
    return EmptyObject.INSTANCE;
  }

}
