/*
 * Finds migrations given directly or by scanning a package, keeps those that are enabled and fit
 * the target version and system mode, and runs them in ascending version order under the schema
 * lock inherited from LockingDbExecutor. Configuration is done through chained setters. initialize
 * must supply the database before execute is called, or execute throws. Each run is recorded in
 * PropertyStore, which decides whether a migration is skipped on later runs and tracks the schema
 * version.
 */
package com.zenretor.db.migration;

import com.zenretor.product.db.stores.PropertyStore;
import com.google.common.reflect.ClassPath;
import com.mongodb.DB;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Migrator extends LockingDbExecutor {

  private static final Logger log = LoggerFactory.getLogger(Migrator.class);

  /**
   * Upper version bound for selection; -1, set by the constructor, means no bound.
   */
  private int targetVersion;
  private String migrationPackage;
  private List<Migration> specificMigrations;
  /**
   * Installation mode text compared against "onpremise"; null turns off mode filtering.
   */
  private String zenretorMode;
  private PropertyStore propertyStore;
  
  public Migrator() {
    super();
    this.targetVersion = -1;
  }

  public Migrator initialize(DB db, PropertyStore propertyStore) {
    this.propertyStore = propertyStore;
    this.db = db;
    return this;
  }

  public Migrator targetVersion(int targetVersion) {
    this.targetVersion = targetVersion;
    return this;
  }
  
  public Migrator maxObtainLockRetries(int retries) {
    this.lockRetries = retries;
    return this;
  }

  public Migrator migrationPackage(String pack) {
    this.migrationPackage = pack;
    return this;
  }
  
  public Migrator migrations(Migration... migrations) {
    this.specificMigrations = Arrays.asList(migrations);
    return this;
  }
  
  public Migrator zenretorMode(String mode) {
    this.zenretorMode = mode;
    return this;
  }

  @SuppressWarnings("unchecked")
  private List<Migration> loadMigrations() {
    List<Migration> migrations = new ArrayList<Migration>();
    
    if(specificMigrations != null) {
      migrations.addAll(specificMigrations);
    }
    
    if (this.migrationPackage != null) {

      try {
        ClassPath classPath = ClassPath.from(Thread.currentThread().getContextClassLoader());

        for(final ClassPath.ClassInfo info: classPath.getTopLevelClasses(migrationPackage)) {
          Class<?> clazz = info.load();
          // Only concrete Migration implementations are instantiated, through their no-argument
          // constructors. One whose construction fails, such as a DefaultMigration subclass
          // without its descriptor, is logged and skipped rather than aborting the scan.
          if (Migration.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers())) {
            try {
              migrations.add((Migration)clazz.newInstance());
            } catch(MigrationInitializationException | InstantiationException | IllegalAccessException e) {
              log.warn("Couldn't load migration for class "+clazz.getName() ,e);
            }
          }
        }
      } catch (IOException e) {
        throw new MigrationInitializationException("Couldn't load migrations.", e);
      }
    }
    
    List<Migration> result = new ArrayList<Migration>(migrations.size());
    for(Migration m : migrations) {
      if(m.enabled() && matchesTargetVersion(m) && matchesZenretorMode(m)) {
        result.add(m);
      }
    }
    
    // Sorted ascending by version. The sort is stable, so migrations with equal versions keep
    // their load order, with explicit ones ahead of scanned ones.
    Collections.sort(result, new Comparator<Migration>() {
      @Override
      public int compare(Migration o1, Migration o2) {
        return o1.getVersion() - o2.getVersion();
      }
    });
    
    return result;
  }

  private boolean matchesTargetVersion(Migration migration) {
    // With targetVersion 5, a version-5 migration is kept and a version-6 one is dropped.
    return targetVersion < 0 || migration.getVersion() <=targetVersion;
  }
  
  private boolean matchesZenretorMode(Migration migration) {
    if (zenretorMode == null) {
      return true;
    }
    switch (migration.getSystemMode()) {
      case ALL:
        return true;
      case ONPREMISE:
        return "onpremise".equals(zenretorMode);
      case NOT_ONPREMISE:
        // Any mode other than exactly "onpremise", including other spellings, counts as not
        // on-premise.
        return !"onpremise".equals(zenretorMode);
      default:
        return false;
    }
  }

  public static void migrate(DB db, PropertyStore propertyStore) {
    new Migrator().initialize(db, propertyStore).migrationPackage("com.zenretor.db.migrations").execute();
  }

  @Override
  protected void doExecute() throws Exception {
    log.info("Starting migration of database " + db.getName());
    log.info("Current schema version: " + getSchemaVersion());

    List<Migration> migrations = loadMigrations();
    for (Migration migration : migrations) {
      boolean alreadyExecuted = PropertyStore.wasAlreadyExecuted(db, migration);
      // A migration that is already recorded is skipped unless it is marked runAlways.
      if (alreadyExecuted && !migration.runAlways()) {
        log.info("Migration " + migration.getId() + " has already been executed.");
        continue;
      }
      
      try {
        log.info("Starting migration " + migration.getId());
        migration.execute(db);
        PropertyStore.logSuccessfulExecutedMigration(db, migration);

        if (!alreadyExecuted) { // only update the version number of new migrations (not the runAlways migrations)
          PropertyStore.updateSchemaVersion(db, migration.getVersion());
        }
        log.info("Execution of migration " + migration.getId() + " was successful.");
      } catch (Exception ex) {
        log.error("Execution of migration " + migration.getId() + " failed.", ex);
        // Rethrowing stops the remaining migrations; the base class then restores the read
        // preference, releases the lock and wraps the error.
        throw ex;
      }
    }
  }

  @Override
  protected void doPostExecution() {
    log.info("New schema version: " + getSchemaVersion());
  }

  public int getSchemaVersion() {
    if(db == null) {
      return -1;
    }
    return propertyStore.loadCurrentSchemaVersion();
  }
  
  public static int getMaxVersion(String migrationPackage, String mode) {
    // Builds a throwaway Migrator without a database, so only loading, filtering and sorting
    // happen; every matching class in the package is instantiated.
    List<Migration> migrations = new Migrator().migrationPackage(migrationPackage).zenretorMode(mode).loadMigrations();
    
    // The list is sorted, so its last entry holds the highest version; the result is 0 when
    // nothing matches.
    return migrations.isEmpty() ? 0 : migrations.get(migrations.size()-1).getVersion();
  }
}
