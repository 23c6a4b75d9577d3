package com.zenretor;

import com.zenretor.db.FileSystem;
import com.zenretor.model.Organization;
import com.zenretor.product.engine.EngineDependencies;
import com.google.common.collect.ImmutableList;
import com.mongodb.DB;
import com.mongodb.DBCollection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Zenretor {

  public static final Logger dbLog = LoggerFactory.getLogger("db."+Zenretor.class.getName());
  
  public static final String DEFAULT_TIMEZONE = "Europe/Berlin";
  public static final String APPLICATION_NAME = "Zenvolor Workflow";

  private static final Logger log = LoggerFactory.getLogger(Zenretor.class);
  private static Map<String,DBCollection> loggingCollections = Collections.synchronizedMap(new HashMap<>());

  @Deprecated
  public static EngineDependencies dependencies;

  @Deprecated /** Use EngineDependencies.get(DB.class) instead */
  public static DB db;

  @Deprecated
  public static FileSystem fileSystem;
  
  public static final Collection<String> COLLECTION_NAMES = ImmutableList.of(
    "accounts", 
    "actionInstances",
    "activities",
    "activityDescriptors",
    "adminEvents",
    "aggregationResults",
    "authenticationStates", 
    "authenticationHandovers", 
    "caseColumns",
    "cases",
    "connectors",
    "datasources",
    "editorWorkflows",
    "events",
    "executionEvents",
    "features",
    "feedback",
    "forms",
    "groups",
    "jobs",
    "licenses",
    "licenseGenerators",
    "logs",
    "mails",
    "organizations",
    "processes",
    "processDefinitions",
    "processInstances",
    "properties", // TODO delete PropertyStore from noTransientStores
    "purchaseOrders",
    "registrations",
    "reports",
    "releaseNotes",
    "salesforceOutboundMessageId",
    "serviceObjects",
    "templates",
    "tasks",
    "tokens",
    "transitions",
    "triggerDescriptors",
    "types",
    "typeDescriptors",
    "users",
    "variables",
    "workflowInstances",
    "workflows",
    "extendedMails");
  
  // Thoughts on delayed type registration for morphia mapping:
  // 
  //  We should make it that domain POJOs are no longer annotated, this enables cleaner POJOs
  //  However Morphia needs to have all domain objects registered in order to be able to perform query result mapping.
  //  This list therefore needs to stay, although probably it'd be good to add a compile-time check that all POJOs
  //  are covered by this list, as it's currently pretty error prone when adding stuff to the model.
  public static final Collection<String> MAPPED_PACKAGES = ImmutableList.of(
    "com.zenretor.model",
    "com.zenretor.model.admin",
    "com.zenretor.model.license",
    "com.zenretor.model.timer");

  public static void reset() {
    // purge all threadlocalmaps ?  If they are not cleaned up, they may make the whole thing leak.
    if (dependencies!=null) {
      dependencies.stop();
    }
    db = null;
    dependencies = null;
    fileSystem = null;
  }
  
  public static String getBaseUrl(Organization organization, Configuration configuration) {
    return configuration.getBaseUrl()+"/"+organization.getKey();
  }
}
