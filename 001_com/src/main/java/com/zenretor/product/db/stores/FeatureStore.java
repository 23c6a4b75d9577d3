package com.zenretor.product.db.stores;

import com.zenretor.Configuration;
import com.zenretor.db.migration.LockingDbExecutor;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.license.Feature;
import com.zenretor.model.license.FeatureCache;
import com.zenretor.model.license.License;
import com.zenretor.product.db.Query;
import com.zenretor.product.engine.EngineDependencies;
import com.zenretor.util.Xml;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoTimeoutException;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Store for feature definitions. The collection is rebuilt from an XML resource by updateFeatures,
 * which also fills the shared static CACHE that the cache-only lookups below read.
 */
public class FeatureStore extends AbstractGenericStore<Feature> {

  public static final String FEATURE_FILE_NAME = "features.xml";
  public static final String FEATURE_ONPREMISE_FILE_NAME = "features.onpremise.xml";
  
  /**
   * Static and shared by every instance. It stays null until a FeatureUpdater run has finished, so
   * cache-based methods called before updateFeatures would fail on it.
   */
  private static FeatureCache CACHE = null;
  
  public FeatureStore() {
    super("features");
  }
  
  @Override
  protected String getEntityName() {
    return "features";
  }

  @Override
  protected Class<Feature> getEntityClass() {
    return Feature.class;
  }
  
  /**
   * Matches features whose licenseTypes contain any type, or whose packages contain any package,
   * of the user's licenses. With no licenses both sets are empty, and the query then matches no
   * feature.
   */
  private Query createUserOrganizationFeatureQuery(ObjectId orgId, ObjectId userId) {
    Query query = new Query();
    
    // query for all packages and licensetypes the user has
    List<License> licenses = resolve(LicenseStore.class).findLicensesForUser(orgId,userId,false);
    Set<String> types = new HashSet<>();
    Set<String> packages = new HashSet<>();
    if (licenses != null && !licenses.isEmpty()) {
      for (License l : licenses) {
        types.add(l.type);
        if (l.packages != null) {
          packages.addAll(l.packages);
        }
      }
    }
    // Either a license type or a package grants a feature; both conditions are OR-ed, not AND-ed.
    query.or(new Query().in("licenseTypes", types), new Query().in("packages", packages));
    
    return query;
  }
  
  /**
   * Returns if the user has the feature; based on the licenses of the user
   */
  public boolean hasFeature(ObjectId organizationId, User user, String feature) {
    // The key condition is added to the license query, so a feature counts only if it exists and
    // one of the user's licenses covers it.
    return count("count-features", createUserOrganizationFeatureQuery(organizationId, user.id).equal("key", feature)) > 0;
  }
  
  /**
   * Returns if there is a license that has the feature (any user has it)
   * 
   * Much better performance than hasFeature, as not the expensive mongodb-call has to be made
   */
  public boolean hasFeatureForAnyUser(ObjectId orgId, String feature) {
    // get the feature
    Feature f = CACHE.getFeatureByKey(feature);
    // is it there?
    if (f != null) {
      // yes: now look for at least one license that uses the type or package of this feature
      return resolve(LicenseStore.class).hasLicenseWithTypeOrPackage(orgId, f.licenseTypes, f.packages);
    }
    // An unknown feature key is reported as not available rather than raising an error.
    return false;
  }
  
  /**
   * Returns the cached features, filtered by the given types and packages
   * 
   * Only a cache call, no mongodb
   * 
   * @param types the license types
   * @param packages the license packages
   * @return the filtered feature cache
   */
  public FeatureCache getFeatureCacheForTypesAndPackages(Collection<String> types, Collection<String> packages) {
    // Reads only the in-memory CACHE; the result reflects the last feature load, not the current
    // collection contents.
    return CACHE.filterByTypesAndPackages(types, packages);
  }
  
  /**
   * Returns the cached features, filtered by all licenses that the user has
   * 
   * Like above, but has to do a call to get the licenses of the user
   * @param organization
   * @param user
   * @return the filtered feature cache
   */
  public FeatureCache resolveFeaturesForUserCached(Organization organization, User user) {
    // The license lookup hits the database; the feature filtering after it uses only the cache.
    List<License> licenses = resolve(LicenseStore.class).findLicensesForUser(organization.id,user.id, false);
    return CACHE.filterByLicenses(licenses);
  }


  /**
   * Loads features.xml, or features.onpremise.xml when the on-premise config is in development
   * mode, then replaces the collection and cache. In prod or on-premise mode the XML signature
   * must match, or loading stops before the database is touched.
   */
  public void updateFeatures(EngineDependencies dependencies) {
      Configuration configuration = dependencies.get(Configuration.class);
      boolean validateSignature = configuration.isModeProd() || configuration.isModeOnPremise();
      boolean loadOnPremiseFeatures = configuration.getOnpremiseConfig().isDevelopment();
      
      // load feature config
      InputStream is = Configuration.class.getClassLoader().getResourceAsStream(loadOnPremiseFeatures ? FEATURE_ONPREMISE_FILE_NAME : FEATURE_FILE_NAME);
    
      // Missing resource is fatal. The message always names features.xml, even when the on-premise
      // file was the one looked up.
      if(is == null) {
          throw new RuntimeException("The file "+FEATURE_FILE_NAME + " does not exist!");
        }
        
        try {
          Document doc = Xml.parseDocumentFromStream( is);
          // in production or on premise, check that the signature is correct
          if(validateSignature) {
            // Checked before FeatureUpdater runs, so an invalid file never clears the existing
            // collection.
            if(!Xml.validateSignature(doc)) {
              throw new RuntimeException("The file " + FEATURE_FILE_NAME + " is not valid! The signature doesn't match.");
            }
          }
        
          DB db = dependencies.get(DB.class);
          (new FeatureUpdater()).db(db).doc(doc).execute();
                   
        } catch(MongoTimeoutException e) {
          // This catch comes before the general one, so a database timeout gets its own message;
          // it does not keep the original exception as cause.
          throw new RuntimeException("Timeout while waiting for mongo db. Is the database started?");
        } catch(Exception e) {
          throw new RuntimeException("Cannot load the feature configuration.", e);
        }
      
  }
  
  /**
   * Splits on single spaces. For example, "free pro" gives [free, pro], while a double space
   * yields an empty entry. A null value gives null, not an empty list.
   */
  private static List<String> valueToList(String value) {
    if(value == null) {
      return null;
    }
    return Arrays.asList(value.split(" "));
  }
  
  
  
  /**
   * Runs the full replace under the LockingDbExecutor lock, so concurrent starts do not interleave
   * the clear and the reinsert.
   */
  private class FeatureUpdater extends LockingDbExecutor {
    private Document doc = null;
    public FeatureUpdater db(DB db) { this.db = db; return this; }
    public FeatureUpdater doc(Document doc) { this.doc = doc; return this; }

    protected void doExecute() throws Exception {
      log.info("Starting update of feature configuration.");
      
      DBCollection features = db.getCollection("features");
      // Deletes every feature first; the XML is the complete source, so features dropped from the
      // file disappear.
      features.remove(new BasicDBObject());
      
      NodeList featureNodeList = doc.getElementsByTagName("feature");
      // A fresh cache is built while the old one is replaced immediately. Readers can see a
      // partially filled cache until start() is called below.
      FeatureStore.CACHE = new FeatureCache();
      for(int i = 0; i < featureNodeList.getLength(); i++) {
        Node fNode = featureNodeList.item(i);
        NamedNodeMap attrs = fNode.getAttributes();
        Node keyNode = attrs.getNamedItem("key");
        // if no key is set within the feature tag, we do not want to proceed with this entry!
        if(keyNode != null) {
          Feature f = new Feature();
          // Entries without a key are skipped entirely, neither stored nor cached.
          f.key(keyNode.getNodeValue());
          Node catNode = attrs.getNamedItem("category");
          if(catNode != null) {
            f.category(catNode.getNodeValue());
          }  
          Node licenseNode = attrs.getNamedItem("licenses");
          if(licenseNode != null) {
            f.licenseTypes = valueToList(licenseNode.getNodeValue());                          
          }
          Node packageNode = attrs.getNamedItem("packages");
          if(packageNode != null) {
            f.packages = valueToList(packageNode.getNodeValue());                          
          }
          insert(f);
          CACHE.add(f);
        }
      } 
      // Finalizes the cache only after every feature has been added.
      CACHE.start();
    }

    protected void doPostExecution() {
      log.info("Finished update of feature configuration.");
    }
  }
  
  
  public interface Packages {
    String BOX = "box";
    String CASE_CSV = "casecsv";
    String CORE_ACTIVITIES = "coreactivities";
    String CORE_TRIGGERS = "coretriggers";
    String EXAMPLE_AUTHOR = "exampleauthor";
    String GOOGLE = "google";
    String INTEGRATION_WORKER = "integrationworker";
    String SALESFORCE = "salesforce";
    String ZENVOLOR = "zenvolor";
    String ZENVOLOR_OEM = "signaviooem";
    String DATAMAPPER = "datamapper";
    String LDAP = "ldap";
    String CONNECTORS = "connectors";

  }
  
  public interface Categories {
    String ACTION="action";
    String ACTIVITY="activity";
    String SERVICE="service";
    String TRIGGER="trigger";
    String COMPONENT="component";
  }
  
  public interface Features {
    // actions
    String ACTION_AUTHENTICATION_HANDOVER = "Action.AuthenticationHandover";
    String ACTION_CREATE_EXAMPLES = "Action.CreateExamples";
    String ACTION_EXTERNAL_ACTION = "Action.ExternalAction";
    String ACTION_INVITE_USER = "Action.InviteUser";
    String ACTION_VIEW_EXAMPLES = "Action.ViewExamples";
    String ACTION_EXPORT_CASE_CSV = "Action.ExportCaseCsv";
    String ACTION_CREATE_REPORTS = "Action.CreateReports";
    
    // services
    String SERVICE_BOX = "Service.Box";
    String SERVICE_BPMN = "Service.BPMN";
    String SERVICE_ZENRETOR = "Service.Zenretor";
    String SERVICE_GOOGLE_DRIVE = "Service.GoogleDrive";
    String SERVICE_SALESFORCE = "Service.Salesforce";
    String SERVICE_ZENVOLOR = "Service.Zenvolor";
    String SERVICE_CONNECTOR = "Service.Connector";
    String SERVICE_ZAPIER = "Service.Zapier";
    
    // activities
    String ACTIVITY_JAVASCRIPT = "Activity.Javascript";
    String ACTIVITY_SEND_EMAIL = "Activity.SendEmail";
    String ACTIVITY_DOCUMENT = "Activity.Document";
    String ACTIVITY_USER_TASK = "Activity.UserTask";
    String ACTIVITY_SUB_PROCESS = "Activity.SubProcess";
    String ACTIVITY_DATA_MAPPER = "Activity.DataMapper";
    String ACTIVITY_INTERMEDIATE_TIMER = "Activity.IntermediateTimer";
    String ACTIVITY_DMN_RULE_TASK = "Activity.DmnRuleTask";
    
    // triggers
    String TRIGGER_APPROVAL_WORKFLOW = "Trigger.ApprovalWorkflow";
    String TRIGGER_FORM = "Trigger.Form";
    String TRIGGER_MAIL = "Trigger.Mail";
    String TRIGGER_MANUAL = "Trigger.Manual";
    String TRIGGER_SALESFORCE_MESSAGE = "Trigger.SalesforceMessage";
    String TRIGGER_ZENVOLOR_MESSAGE = "Trigger.ZenvolorMessage";
    
    // components
    String COMPONENT_LDAP_SYNCHRONISATION = "Component.LdapSynchronisation";
    String COMPONENT_CONNECTORS = "Component.Connectors";
  }
  
}
