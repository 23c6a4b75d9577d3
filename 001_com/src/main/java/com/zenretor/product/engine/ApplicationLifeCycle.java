/*
 * Runs the engine's startup and shutdown sequence against the components held in an
 * EngineDependencies. start checks the stored schema version, then migrates the database. It
 * refreshes features, sets up the static helpers (access control, JSON, request context,
 * identities) and, in on-premise mode, syncs licenses and system users. It then schedules the
 * enabled background jobs and records a started admin event. stop records a stopped admin event
 * and shuts down the job executor. The order in start matters: the database handle is published in
 * Zenretor.db before the migration and on-premise steps that read it.
 */
package com.zenretor.product.engine;

import com.zenretor.Configuration;
import com.zenretor.Zenretor;
import com.zenretor.OnPremiseConfiguration;
import com.zenretor.business.Identities;
import com.zenretor.controllers.model.About;
import com.zenretor.db.migration.Migrator;
import com.zenretor.db.migrations.MigrationZenretor3;
import com.zenretor.model.admin.ZenretorStartedEvent;
import com.zenretor.model.admin.ZenretorStoppedEvent;
import com.zenretor.model.license.LicenseManager;
import com.zenretor.model.timer.JobExecutor;
import com.zenretor.model.timer.jobs.BatchNotificationsJob;
import com.zenretor.model.timer.jobs.DeleteExpiredWorkflowInstanceLocks;
import com.zenretor.model.timer.jobs.DeleteOldJobsJob;
import com.zenretor.model.timer.jobs.LicenseExpirationReminderJob;
import com.zenretor.model.timer.jobs.LogArchiveJob;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.db.stores.AdminEventStore;
import com.zenretor.product.db.stores.FeatureStore;
import com.zenretor.product.db.stores.JobStore;
import com.zenretor.product.db.stores.PropertyStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.Json;
import com.zenretor.workflow.impl.util.Time;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.DB;

public class ApplicationLifeCycle {
  
  private static final String MIGRATION_PACKAGE = "com.zenretor.db.migrations";

  /**
   * Any step that throws aborts the remaining steps. An incompatible schema therefore fails
   * startup before features, jobs or events touch the database.
   */
  public static void start(EngineDependencies dependencies) {
    Configuration c = dependencies.get(Configuration.class);
    checkAndUpgradeDatabase(dependencies, c);
    updateFeatures(dependencies);
    AccessControlList.initialize(dependencies);
    Json.initialize(new ObjectMapper());
    RequestContext.initialize(dependencies);
    Identities.initialize(dependencies);
    // Must follow checkAndUpgradeDatabase, which sets Zenretor.db that the license pool
    // synchronization reads.
    initializeOnPremiseMode(dependencies);
    initializeJobs(dependencies, c);
    insertAdminStartedEvent(dependencies, c);
  }

  private static void updateFeatures(EngineDependencies dependencies) {
    FeatureStore featureStore = dependencies.get(FeatureStore.class);
    featureStore.updateFeatures(dependencies);
  }

  /**
   * Startup is refused only when both conditions hold: the stored schema is newer than the newest
   * known migration, and the compatibility check is enabled. With the check disabled, startup
   * continues against the newer schema. Migration is skipped entirely when the configuration asks
   * to skip it.
   */
  private static void checkAndUpgradeDatabase(EngineDependencies dependencies, Configuration c) {
    PropertyStore propertyStore = dependencies.get(PropertyStore.class);
    if (!isCompatibleSchemaVersion(propertyStore, c.mode)
        && c.isDbCompatibilityCheckEnabled()) {
      throw new RuntimeException(String.format("Cannot start %s. The schema version of the database is incompatible with the %s version.", "Zenvolor Workflow", "Zenvolor Workflow"));
    }
    DB db = dependencies.get(DB.class);
    // Published globally here, before migration and on-premise setup, which read it through
    // Zenretor.db.
    Zenretor.db = db;
    if (!c.isDatabaseSkipMigrations()) {
      migrateDatabase(db, propertyStore, c);
    }
  }
  
  /**
   * The event carries the configured base URL and mode plus an About built from null, and is
   * written through the AdminEventStore.
   */
  private static void insertAdminStartedEvent(EngineDependencies dependencies, Configuration configuration) {
    AdminEventStore adminEventStore = dependencies.get(AdminEventStore.class);
    adminEventStore.insert(ZenretorStartedEvent.create(configuration.getBaseUrl(), configuration.getMode(), new About(null)));
  }
  
  /**
   * Each job is scheduled only if its configuration flag is on. Jobs given no start time use
   * whatever default JobStore.ensureJob applies.
   */
  private static void initializeJobs(EngineDependencies dependencies, Configuration c) {
    JobStore jobStore = dependencies.get(JobStore.class);
    if (c.isJobArchivingEnabled()) {
      jobStore.ensureJob(LogArchiveJob.class);
    }
    if (c.isJobDeleteOldJobsEnabled()) {
      jobStore.ensureJob(DeleteOldJobsJob.class);
    }
    if (c.isJobBatchNotificationsEnabled()) {
      // The first run is always tomorrow at 04:00, even if today's 04:00 is still ahead: at 02:00
      // or 13:30 on one day it is 04:00 the next day. The license reminder below uses 05:00 the
      // same way.
      jobStore.ensureJob(BatchNotificationsJob.class, Time.now().withTime(4, 0, 0, 0).plusDays(1));
    }
    if (c.isJobLicenseReminderEnabled()) {
      jobStore.ensureJob(LicenseExpirationReminderJob.class, Time.now().withTime(5, 0, 0, 0).plusDays(1));
    }
    if (c.isJobDeleteExpiredWorkflowInstanceLocksEnabled()) {
      jobStore.ensureJob(DeleteExpiredWorkflowInstanceLocks.class);
    }
  }
  
  /**
   * Does nothing unless the mode is on-premise. It first syncs the shared license pool using
   * Zenretor.db, so that field must already be set. Then, for each configured system user, it
   * fills defaults from the main configuration before ensuring the user exists. A null user list
   * skips the user step.
   */
  public static void initializeOnPremiseMode(EngineDependencies dependencies) {
    Configuration configuration = dependencies.get(Configuration.class);
    if (configuration.isModeOnPremise()) {
      OnPremiseConfiguration onpremiseConfig = configuration.getOnpremiseConfig();
      LicenseManager licenseManager = dependencies.get(LicenseManager.class);
      licenseManager.synchronizeSharedLicensePool(Zenretor.db, onpremiseConfig);
      
      if (onpremiseConfig.getSystemUserConfigurations() != null) {
        UserStore userStore = dependencies.get(UserStore.class);
        for (OnPremiseConfiguration.SystemUserConfig userConfig : onpremiseConfig.getSystemUserConfigurations()) {
          OnPremiseConfiguration.updateWithDefaultValues(userConfig, configuration);
          userStore.ensureSystemUserExists(userConfig);
        }
      }
    }
  }
  
  /**
   * Compares the stored schema version with the highest migration version for this mode. With
   * stored 12 and max 10, it logs the conflict and returns false; with 10 and 10, or 9 and 10, it
   * returns true.
   */
  private static boolean isCompatibleSchemaVersion(PropertyStore propertyStore, String mode) {
    int schemaVersion = propertyStore.loadCurrentSchemaVersion();
    int maxVersion = Migrator.getMaxVersion(MIGRATION_PACKAGE, mode);
    if (schemaVersion > maxVersion) {
      Zenretor.dbLog.debug("Version conflict - schema version: "+schemaVersion+"; code version: "+maxVersion);
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * Public and re-checks the skip flag itself, so it can be called directly and not only through
   * checkAndUpgradeDatabase. The migrator retries obtaining its lock up to 10 times.
   */
  public static void migrateDatabase(DB db, PropertyStore propertyStore, Configuration configuration) {
    boolean skip = configuration.isDatabaseSkipMigrations();
    if (!skip) {
      Zenretor.dbLog.debug("Starting migration");
      long start = System.currentTimeMillis();
      Migrator migrator = new Migrator()
        .initialize(db, propertyStore)
        .zenretorMode(configuration.getMode())
        .migrationPackage(MIGRATION_PACKAGE)
        .maxObtainLockRetries(10);
      
      // An optional system property can cap the migration at a target version. "15" sets target
      // 15; a non-numeric value such as "abc" only logs a warning, and migration runs with no
      // target.
      String target = System.getProperty("zenretor.db.targetversion");
      if (target!=null) {
        try {
          migrator.targetVersion(Integer.valueOf(target));
        } catch (NumberFormatException e) {
          Zenretor.dbLog.warn("Invalid value for 'zenretor.db.targetversion': "+target);
        }
      }
      // Cached old collections are cleared only after a successful run. Any exception from either
      // call is rethrown as a RuntimeException, which stops startup.
      try {
        migrator.execute();
        // the renamed old collections cached by the migrations belong to this database only
        MigrationZenretor3.clearOldCollections();
      } catch (Exception e) {
        throw new RuntimeException("Couldn't migrate database!", e);
      }
      // The elapsed time is wall-clock milliseconds since the migrator was built, including the
      // lock attempts.
      Zenretor.dbLog.debug("Migration done. Took "+(System.currentTimeMillis()-start)+" milliseconds");
    } else {
      Zenretor.dbLog.info("Skipping database migration.");
    }
  }
  
  /**
   * Writes the stopped event before shutting down the job executor. It does not check whether
   * start ran; EngineDependencies.stop guards that.
   */
  public static void stop(EngineDependencies dependencies) {
    AdminEventStore adminEventStore = dependencies.get(AdminEventStore.class);
    Configuration configuration = dependencies.get(Configuration.class);
    adminEventStore.insert(ZenretorStoppedEvent.create(configuration.getBaseUrl(), configuration.getMode(), new About(null)));
    dependencies.get(JobExecutor.class).shutdown();
  }

}
