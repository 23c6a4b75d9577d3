/*
 * Key/value settings kept as {k, v} documents in the "properties" collection, plus the bookkeeping
 * for schema migrations. Instance methods read and write single properties through the inherited
 * dbCollection. The static methods take a raw DB handle and reach the same collection by name.
 * They cover a schema lock entry, the stored schema version, and one "migrations" document listing
 * executed migration ids with timestamps. The lock entry is what keeps concurrently started
 * instances apart, so releaseSchemaLock belongs after a successful lockSchema, with version and
 * migration updates in between.
 */
package com.zenretor.product.db.stores;

import com.zenretor.db.migration.Migration;
import com.zenretor.mongo.Index;
import com.zenretor.product.db.Query;
import com.zenretor.workflow.impl.util.Time;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.LocalDateTime;

public class PropertyStore extends AbstractStore {
  
  /**
   * These match PropertyFields.KEY and VALUE; every property document stores its key in "k" and
   * its payload in "v".
   */
  public static final String PROPERTY_FIELD_KEY = "k";
  public static final String PROPERTY_FIELD_VALUE = "v";

  /**
   * Key of the lock document, whose value is a fresh random UUID written by each lockSchema call.
   */
  private static final String KEY_SCHEMA_LOCK = "schema.lock";

  private static final String KEY_SCHEMA_VERSION = "schema.version";
  
  /**
   * Key of the single document whose value is a list of {mid, e} records, one per executed
   * migration.
   */
  private static final String KEY_MIGRATIONS = "migrations";

  private static final String MIGRATOR_FIELD_MIGRATION_ID = "mid";

  private static final String MIGRATOR_FIELD_EXECUTED = "e";

  public PropertyStore() {
    super("properties");
  }

  @Override
  public List<Index> getIndexes() {
    // An ascending index on the key serves every lookup here, since each one filters on k.
    return Arrays.asList(new Index().ascending(PROPERTY_FIELD_KEY));
  }
  
  /**
   * An absent schema.version reads as 0; a non-numeric stored value makes findPropertyValueInt
   * throw instead.
   */
  public int loadCurrentSchemaVersion() {
    Integer schemaVersion = findPropertyValueInt(KEY_SCHEMA_VERSION);
    return (schemaVersion != null ? schemaVersion.intValue() : 0);
  }

  /** checks if this application instance is allowed to execute migrations and obtains the schema lock in the database
   * if so.  Other application instances started in the same time will fail to obtain this lock and will be skipped
   * silently. */
  public static boolean lockSchema(DB db) {
    if (db != null) {
      log.info("Trying to obtain executor lock...");
      String lockId = UUID.randomUUID().toString();

      DBCollection properties = getPropertiesCollection(db);
      // This is an upsert with returnNew false, so it returns the document as it was before the
      // call. A null result means no lock entry existed and this call created it, which is the
      // only case reported as obtaining the lock.
      DBObject entry = properties.findAndModify(new BasicDBObject(PROPERTY_FIELD_KEY, KEY_SCHEMA_LOCK), null, null, false,
              new BasicDBObject(PROPERTY_FIELD_KEY, KEY_SCHEMA_LOCK).append(PROPERTY_FIELD_VALUE, lockId),
              false, true);
      if (entry == null) {
        log.info("Obtained executor lock successfully.");
        return true;
      }
      else {
        log.info("Database is locked by another executor. Wait...");
      }
    }
    return false;
  }

  public static void releaseSchemaLock(DB db) {
    // This removes the lock entry whichever call wrote it; a null db does nothing.
    if (db != null) {
      DBCollection properties = PropertyStore.getPropertiesCollection(db);
      properties.remove(new BasicDBObject(PROPERTY_FIELD_KEY, KEY_SCHEMA_LOCK));
    }
  }
  
  public static void updateSchemaVersion(DB db, int newVersion) {
    DBCollection properties = PropertyStore.getPropertiesCollection(db);
    // This upserts the version entry, replacing the whole document with {k, v}, where v is an
    // Integer that loadCurrentSchemaVersion later reads back through Number.intValue.
    properties.findAndModify(new BasicDBObject(PROPERTY_FIELD_KEY, KEY_SCHEMA_VERSION), null, null, false, 
      new BasicDBObject(PROPERTY_FIELD_KEY, KEY_SCHEMA_VERSION).append(PROPERTY_FIELD_VALUE, Integer.valueOf(newVersion)),
      false, true);
  }
  
  public static void logSuccessfulExecutedMigration(DB db, Migration migration) {
    DBCollection propertiesCollection = PropertyStore.getPropertiesCollection(db);
    BasicDBList migrations = null;
    BasicDBObject migrationProperty = (BasicDBObject) propertiesCollection.findOne(new BasicDBObject(PROPERTY_FIELD_KEY, KEY_MIGRATIONS));
    // On the first migration there is no document yet, so a new one with an empty list is built
    // locally and gets inserted by the upsert below.
    if (migrationProperty == null) {
      migrations = new BasicDBList();
      migrationProperty = new BasicDBObject().append(PropertyStore.PROPERTY_FIELD_KEY, KEY_MIGRATIONS).append(PropertyStore.PROPERTY_FIELD_VALUE, migrations);
    }
    else {
      // This assumes the stored value is a list; any other type fails this cast.
      migrations = (BasicDBList) migrationProperty.get(PropertyStore.PROPERTY_FIELD_VALUE);
    }
    migrations.add(new BasicDBObject().append(MIGRATOR_FIELD_MIGRATION_ID, migration.getId()).append(MIGRATOR_FIELD_EXECUTED, Time.now().toDate()));

    // The update is an upsert with multi false that replaces the whole migrations document with
    // the in-memory copy now holding the appended record.
    propertiesCollection.update(new BasicDBObject(PROPERTY_FIELD_KEY, KEY_MIGRATIONS), migrationProperty, true, false);
  }
  
  public static boolean wasAlreadyExecuted(DB db, Migration migration) {
    if (migration == null) {
      return false;
    }

    boolean alreadyExecuted = false;
    DBCollection properties = PropertyStore.getPropertiesCollection(db);
    // The dotted path "v.mid" matches if any element of the stored list has this migration id, so
    // a single query answers the question.
    DBObject migrationRecord = properties.findOne(new BasicDBObject()
            .append(PROPERTY_FIELD_KEY, KEY_MIGRATIONS)
            .append(PROPERTY_FIELD_VALUE + "." + MIGRATOR_FIELD_MIGRATION_ID, migration.getId()));
    if (migrationRecord != null) {
      alreadyExecuted = true;
    }

    return alreadyExecuted;
  }

  private Object findPropertyValue(String key) {
    Query query = new Query().equal(PROPERTY_FIELD_KEY, key);
    // Runs on the inherited dbCollection under the name "find-property"; returns the raw v value,
    // or null when no document has this key.
    BasicDBObject prop = dbCollection.findOne("find-property", query.get());
    if (prop != null) {
      return prop.get(PROPERTY_FIELD_VALUE);
    }
    return null;
  }

  public String findPropertyValueString(String key) {
    // A stored value that is not a String makes this cast throw ClassCastException; a missing key
    // gives null.
    return (String) findPropertyValue(key);
  }

  public LocalDateTime findPropertyValueDate(String key) {
    Object value = findPropertyValue(key);
    if (value != null) {
      // The raw stored value is converted with the inherited mongoToEntity mapper.
      return mongoToEntity(value, LocalDateTime.class);
    } else {
      return null;
    }
  }

  private Integer findPropertyValueInt(String key) {
    Object value = findPropertyValue(key);
    if (value == null) {
      return null;
    } else if (value instanceof Number) {
      // Any Number type is accepted and narrowed, for example a stored Long 5 gives 5 and a Double
      // 2.9 gives 2.
      return ((Number) value).intValue();
    } else {
      throw new RuntimeException("Key " + key + " is not a number: " + value + " (" + value.getClass().getSimpleName() + ")");
    }
  }

  /** upserts properties if there is a value, removes the property if value is null */
  public void findPropertyValue(String key, Object value) {
    Query query = new Query().equal(PROPERTY_FIELD_KEY, key);
    if (value == null) {
      // Despite its find-style name, this overload writes: a null value deletes the property
      // entirely rather than storing null.
      deleteEntity("delete-property", query);
    } else {
      Map<String,Object> prop = new HashMap<String, Object>();
      prop.put(PROPERTY_FIELD_KEY, key);
      prop.put(PROPERTY_FIELD_VALUE, value);
      // The {k, v} map goes through entityToMongo so that dates and embedded objects are stored in
      // mapped form, then it is upserted with multi false.
      BasicDBObject dbObject = entityToMongo(prop);
      dbCollection.update("upsert-property", query.get(), dbObject, true, false);
    }
  }

  
  private static DBCollection getPropertiesCollection(DB db) {
    // This must stay equal to the name passed to the constructor so that static and instance
    // methods work on the same documents.
    return db.getCollection("properties");
  }
}
