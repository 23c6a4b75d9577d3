/*
 * Presents Salesforce as a workflow Service: it offers action and trigger descriptors, runs the
 * OAuth sign-in, and reads or writes records. brew must run first, because it loads the store, the
 * configuration and the client credentials that every later method uses. createAccount and
 * updateAccount trade an OAuth code for tokens, then refreshAccount copies the tokens, the
 * instance URL, the e-mail and the organisation id into the account. Each data method builds a new
 * SalesforceApi through getApi, whose listener saves refreshed tokens or marks the account as
 * needing authorization again.
 */
package com.zenretor.product.integration.salesforce;

import com.zenretor.Configuration;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.service.Account;
import com.zenretor.model.service.Service;
import com.zenretor.product.db.stores.TriggerDescriptorStore;
import com.zenretor.product.integration.salesforce.api.SalesforceApi;
import com.zenretor.product.integration.salesforce.api.SalesforceTokenListener;
import com.zenretor.product.integration.salesforce.api.datatransfer.record.SFRecord;
import com.zenretor.product.integration.salesforce.api.datatransfer.sobject.SFField;
import com.zenretor.product.integration.salesforce.api.datatransfer.sobject.SFsobject;
import com.zenretor.product.integration.salesforce.api.datatransfer.sobject.SFsobjectResponse;
import com.zenretor.product.integration.salesforce.api.datatransfer.user.SalesforceUser;
import com.zenretor.product.integration.salesforce.api.exceptions.SalesforceResponseException;
import com.zenretor.product.triggers.TriggerDescriptor;
import com.zenretor.product.types.TypeDescriptorField;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.impl.activity.ActivityDescriptor;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.google.common.collect.ImmutableList;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.bson.types.ObjectId;

public class SalesforceService extends Service {

  /**
   * Used as the service key, as the icon name and as the service key for looking up trigger
   * descriptors.
   */
  public final static String SERVICE_KEY = "salesforce";

  private Configuration configuration;
  private String salesforceClientId;
  private String salesforceClientSecret;

  private TriggerDescriptorStore triggerDescriptorStore;

  @Override
  public void brew(Brewery brewery) {
    super.brew(brewery);
    this.triggerDescriptorStore = brewery.get(TriggerDescriptorStore.class);
    this.configuration = brewery.get(Configuration.class);
    // Empty settings come back as null, and isProperlyConfigured treats a null id or secret as not
    // configured.
    this.salesforceClientId = configuration.getNonEmptyStringOrNull("zenretor.salesforce.client.id");
    this.salesforceClientSecret = configuration.getNonEmptyStringOrNull("zenretor.salesforce.client.secret");
    // Writes a static field, so the login URL is shared by every SalesforceApi; if the setting is
    // absent, the current value is kept.
    SalesforceApi.loginUrl = configuration.getString("zenretor.salesforce.login.url", SalesforceApi.loginUrl);
  }

  public static String getServiceName() {
    return I18nUtil.i18n("Salesforce");
  }

  @Override
  public String getKey() {
    return SERVICE_KEY;
  }

  @Override
  public String getName() {
    return getServiceName();
  }

  @Override
  public String getDescription() {
    return I18nUtil.i18n("Salesforce.com interactions");
  }

  @Override
  public String getIcon() {
    return SERVICE_KEY;
  }

  @Override
  public String getFeature() {
    return "Service.Salesforce";
  }

  @Override
  public Integer getOrderingIndex() {
    // Fixed position 3 when services are sorted.
    return 3;
  }

  @Override
  public boolean isProperlyConfigured() {
    return salesforceClientId != null && salesforceClientSecret != null;
  }

  @Override
  public List<ActivityDescriptor> getActionDescriptors(User actor) {
    // All four actions are marked coming soon, and the list is immutable, so callers cannot add to
    // it.
    return ImmutableList.of(
        new ActivityDescriptor()
          .key("sfCreateRecord")
          .name(I18nUtil.i18n("Create object"))
          .description(I18nUtil.i18n("Creates a new Salesforce object."))
          .icon(SERVICE_KEY)
          .isComingSoon()
          ,
        new ActivityDescriptor()
          .key("sfReadRecord")
          .name(I18nUtil.i18n("Read object"))
          .description(I18nUtil.i18n("Read an object from Salesforce."))
          .icon(SERVICE_KEY)
          .isComingSoon()
          ,
        new ActivityDescriptor()
          .key("sfUpdateRecord")
          .name(I18nUtil.i18n("Update object"))
          .description(I18nUtil.i18n("Update an existing Salesforce object."))
          .icon(SERVICE_KEY)
          .isComingSoon()
          ,
        new ActivityDescriptor()
          .key("sfDeleteRecord")
          .name(I18nUtil.i18n("Delete object"))
          .description(I18nUtil.i18n("Delete an existing Salesforce object."))
          .icon(SERVICE_KEY)
          .isComingSoon()
        );
  }

  @Override
  public List<ActivityDescriptor> getTriggerDescriptors(User actor) {
    // Needs a current request with an authenticated organization, since trigger descriptors are
    // looked up per organization.
    RequestContext requestContext = RequestContext.current();
    ObjectId organizationId = requestContext.getAuthenticatedOrganizationId();
    List<TriggerDescriptor> triggerDescriptors = triggerDescriptorStore.findByServiceKey(organizationId, SERVICE_KEY);
    // Returns null, not an empty list, when nothing is stored; if descriptors exist but none is
    // valid, the result is an empty list.
    if (triggerDescriptors == null || triggerDescriptors.isEmpty()) {
      return null;
    }
    List<ActivityDescriptor> triggerActivityDescriptors = new ArrayList<ActivityDescriptor>();
    for (TriggerDescriptor triggerDescriptor : triggerDescriptors) {
      if (triggerDescriptor.isValid()) {
        // Every descriptor is given this service's icon, whatever icon it carried.
        triggerActivityDescriptors.add(triggerDescriptor.toActivityDescriptor().icon(SERVICE_KEY));
      }
    }
    return triggerActivityDescriptors;
  }

  /**
   * Salesforce's authorize page; the state comes back unchanged to the callback.
   */
  @Override
  public String getOauthStartRedirectUrl(User actor, Organization organization, Account account, String state) {
    try {
      // With response_type=code, Salesforce sends back a code that createAccount or updateAccount
      // later exchange; URIBuilder encodes each parameter, so a state such as a b arrives as a+b
      // or a%20b and decodes to the same text.
      return new URIBuilder(SalesforceApi.loginUrl + "/services/oauth2/authorize")
          .addParameter("response_type", "code")
          .addParameter("client_id", salesforceClientId)
          .addParameter("redirect_uri", getOauthCallbackUrl(configuration))
          .addParameter("state", state)
          .build()
          .toString();
    } catch (URISyntaxException e) {
      // URISyntaxException is checked, so it is wrapped unchecked; this happens only if the login
      // URL does not form a valid URI.
      throw new RuntimeException("Couldn't create Salesforce authorization URL.", e);
    }
  }

  @Override
  public Account updateAccount(ObjectId accountId, User user, String code) {
    // The stored account must be a SalesforceAccount, or the cast throws ClassCastException.
    SalesforceAccount account = ((SalesforceAccount) accountStore.findById(accountId));
    SalesforceApi api = getApi(account);
    // The code must be exchanged before refreshAccount reads tokens and user data from the api.
    api.authorize(code);
    // The account is updated and returned but not saved here; getApi's listener saves only on a
    // token refresh.
    return refreshAccount(user, api, account);
  }
  
  @Override
  public Account createAccount(User user, String code) {
    // There are no stored tokens yet, so the api is built from the client credentials alone, and
    // authorize fills in the tokens.
    SalesforceApi api = new SalesforceApi(salesforceClientId, salesforceClientSecret, getOauthCallbackUrl(configuration));
    api.authorize(code);
    return refreshAccount(user, api, new SalesforceAccount());
  }

  /**
   * Changes the given account in place and returns it; the Salesforce user is fetched through the
   * authorized api, so authorize must come first.
   */
  private Account refreshAccount(User user, SalesforceApi api, SalesforceAccount salesforceAccount) {
    String accessToken = api.getAccessToken();
    String refreshToken = api.getRefreshToken();
    String instanceUrl = api.getInstanceUri();
    SalesforceUser salesforceUser = api.getSalesforceUser();
    String email = salesforceUser.getEmail();
    String salesforceOrganisationId = salesforceUser.getOrganization_id();
    return salesforceAccount
        .instanceUrl(instanceUrl)
        .email(email)
        .salesforceOrganisationId(salesforceOrganisationId)
        .accessToken(accessToken)
        .refreshToken(refreshToken)
        .userId(user.getId());
  }

  public List<SFsobject> getAllTypes(SalesforceAccount account) {
    SalesforceApi api = getApi(account);
    return api.getAllSobjects();
  }

  /**
   * Each call fetches the whole sobject list again, then keeps only the updateable ones.
   */
  public List<SFsobject> getAllUpdatables(SalesforceAccount account) {
    SalesforceApi api = getApi(account);
    List<SFsobject> sobjects = api.getAllSobjects();
    ArrayList<SFsobject> updatables = new ArrayList<SFsobject>();
    for (SFsobject sobject : sobjects) {
      if (sobject.isUpdateable()) {
        updatables.add(sobject);
      }
    }
    return updatables;
  }

  public List<SFsobject> getAllCreatables(SalesforceAccount account) {
    SalesforceApi api = getApi(account);
    List<SFsobject> allSobjects = api.getAllSobjects();
    ArrayList<SFsobject> creatables = new ArrayList<SFsobject>();
    for (SFsobject sobject : allSobjects) {
      if (sobject.isCreateable()) {
        creatables.add(sobject);
      }
    }
    return creatables;
  }

  public List<SFsobject> getAllDeletables(SalesforceAccount account) {
    SalesforceApi api = getApi(account);
    List<SFsobject> sobjects = api.getAllSobjects();
    ArrayList<SFsobject> deletables = new ArrayList<SFsobject>();
    for (SFsobject sobject : sobjects) {
      if (sobject.isDeletable()) {
        deletables.add(sobject);
      }
    }
    return deletables;
  }

  /**
   * Keeps an sobject if any one of deletable, updateable or createable holds; for example, a type
   * that is only createable is kept.
   */
  public List<SFsobject> getAllFunctionals(SalesforceAccount account) {
    SalesforceApi api = getApi(account);
    List<SFsobject> sobjects = api.getAllSobjects();
    ArrayList<SFsobject> functionals = new ArrayList<SFsobject>();
    for (SFsobject sobject : sobjects) {
      if (sobject.isDeletable()||sobject.isUpdateable()||sobject.isCreateable()) {
        functionals.add(sobject);
      }
    }
    return functionals;
  }

  public SFsobject getType(SalesforceAccount account, String typeName) {
    SalesforceApi api = getApi(account);
    return api.getSObjectByName(typeName);
  }

  public List<SFField> getAllFieldsByType(SalesforceAccount account, String typeName) {
    SalesforceApi api = getApi(account);
    return api.getFieldsFromMetaDataObject(typeName);
  }

  public List<SFRecord> getAllRecordsByType (SalesforceAccount account, SFsobject type){
    SalesforceApi api = getApi(account);
    return api.getAllRecordsByType(type.getName());
  }

  public SFRecord getRecordById (SalesforceAccount account, String id, String typeName){
    SalesforceApi api = getApi(account);
    return api.getRecordById(id, typeName);
  }

  /**
   * Only the keys of the requested fields are sent; the record's name is then stored again under
   * the property Name.
   */
  public SFRecord getRecordById (SalesforceAccount account, String id, String typeName, List<TypeDescriptorField> fields){
    SalesforceApi api = getApi(account);
    List<String> fieldNames = new ArrayList<String>();
    for (TypeDescriptorField field : fields) {
      fieldNames.add(field.getKey());
    }
    SFRecord recordById = api.getRecordById(id, typeName, fieldNames);
    String name = recordById.getName();
    recordById.addProperty("Name", name);
    // Custom-field suffixes are removed after Name is added, so Name is kept as it is.
    HashMap<String,Object> cleanedUpProperties = cutCustomIdentifier(recordById.getProperties());
    recordById.setProperties(cleanedUpProperties);
    return recordById;
  }

  /**
   * Builds a new map and strips __c from keys that end with it, so Amount__c becomes Amount.
   * Because replace removes every __c, a__cb__c becomes ab. If both Amount and Amount__c exist,
   * the entry the loop reaches last wins.
   */
  private HashMap<String,Object> cutCustomIdentifier(Map<String,Object> properties){
    HashMap<String,Object>cleanedProperties = new HashMap<String,Object>();
    for (Map.Entry<String, Object> keyValue: properties.entrySet()){
      if(keyValue.getKey().endsWith("__c")){
        String newKey = keyValue.getKey().replace("__c","");
        cleanedProperties.put(newKey, keyValue.getValue());
      } else {
        cleanedProperties.put(keyValue.getKey(), keyValue.getValue());
      }
    }
    return cleanedProperties;
  }

  public String createRecord(SalesforceAccount account, String typeName, Map<String, Object> valuesMap) {
    SalesforceApi api = getApi(account);
    SFsobjectResponse record = api.createRecord(typeName, valuesMap);
    // Only the new record's id is taken from the create response.
    return record.getId();
  }

  public void updateRecord(SalesforceAccount account, String typeName, String id, Map<String, Object> valuesMap) {
    SalesforceApi api = getApi(account);
    api.updateRecord(id, typeName, valuesMap);
  }

  public void deleteRecord(SalesforceAccount account, String typeName, String id) {
    SalesforceApi api = getApi(account);
    api.deleteRecord(id, typeName);
  }

  /**
   * Builds a new client from the account's stored tokens and instance URL for every call; no
   * client is reused between calls.
   */
  protected SalesforceApi getApi(final SalesforceAccount account) {
    SalesforceApi api = new SalesforceApi(salesforceClientId, salesforceClientSecret, getOauthCallbackUrl(configuration), account.getAccessToken(),
        account.getRefreshToken(), account.instanceUrl);
    api.addTokenListener(new SalesforceTokenListener() {
      @Override
      public void onRefresh(SalesforceApi api) {
        // A refresh can change the instance URL and both tokens, so all three are copied back
        // before the account is saved.
        account
          .instanceUrl(api.getInstanceUri())
          .accessToken(api.getAccessToken())
          .refreshToken(api.getRefreshToken());
        accountStore.saveAccount(account);
      }
      @Override
      public void onError(SalesforceApi api, SalesforceResponseException exception) {
        // On an API error, the account is only marked as needing authorization; its tokens are not
        // cleared here.
        accountStore.needsAuthorization(account);
      }
    });

    return api;
  }

}
