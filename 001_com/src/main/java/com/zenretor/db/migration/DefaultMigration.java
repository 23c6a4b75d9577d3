package com.zenretor.db.migration;

import com.zenretor.util.Json;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultMigration implements Migration {

  protected static final Logger log = LoggerFactory.getLogger(DefaultMigration.class);
  
  /**
   * Global switch read by save and update; when true, logged objects go through
   * Json.toStringPretty instead of toString.
   */
  public static boolean PRETTY_PRINT = false;

  private MigrationDescriptor desc;
  private String id;

  public DefaultMigration() {
    // Runs in the constructor, so a subclass without the annotation cannot be instantiated at all;
    // the Migrator catches this exception and skips that class with a warning.
    initialize();
  }

  private void initialize() {
    MigrationDescriptor desc = getClass().getAnnotation(MigrationDescriptor.class);
    if(desc == null) {
      throw new MigrationInitializationException(getClass().getCanonicalName()+" has no migration descriptor (@MigrationDesciptor).");
    }
    this.desc = desc;
    // The canonical class name is the migration id, so renaming or moving a migration class makes
    // it look like a new, never-executed migration.
    this.id = getClass().getCanonicalName();
  }

  @Override
  public boolean enabled() {
    return desc.enabled();
  }
  
  @Override
  public abstract void execute(DB source) throws Exception;

  @Override
  public String getId() {
    return id;
  }

  @Override
  public boolean runAlways() {
    return desc.runAlways();
  }
  
  @Override
  public int getVersion() {
    return desc.version();
  }
  
  @Override
  public MigrationDescriptor.SystemMode getSystemMode() {
    return desc.systemMode();
  }

  // HELPER METHODS

  /** Reads all the elements from the collection (matching the query) and puts the
   * elements in a map. These objects should have an _id field (with their
   * identifier) which will be used as the key in the map.<br/>
   * This method also takes a query to limit the element that are selected from the
   * collection. 
   */
  static Map<ObjectId, BasicDBObject> readMap(DBCollection collection, BasicDBObject query) {
    // Objects sharing the same _id overwrite each other, so the last one read by the cursor wins.
    Map<ObjectId, BasicDBObject> objects = new HashMap<ObjectId, BasicDBObject>();
    DBCursor cursor = collection.find(query);
    while(cursor.hasNext()) {
      BasicDBObject object = (BasicDBObject) cursor.next();
      // Every matched document is assumed to carry an ObjectId _id; an _id of another type fails
      // here.
      ObjectId id = object.getObjectId("_id");
      objects.put(id, object);
    }
    return objects;
  }

  /** Creates a map from a list of objects where the values are the objects in the
   * list and map keys are the identifier as defined by the _id field.<br/>
   * In case the object passed as an argument is null, the result is an empty map.
   * The objects must be of type {@link BasicDBObject}.
   */
  @SuppressWarnings("unchecked")
  static Map<ObjectId, BasicDBObject> createMap(Object objects) {
    // Null input yields an empty map; any non-null value must be a List of BasicDBObject or the
    // cast fails at runtime.
    Map<ObjectId, BasicDBObject> map = new HashMap<ObjectId, BasicDBObject>();

    if (objects != null) {
      List<BasicDBObject> objectList = (List<BasicDBObject>) objects;
      for (BasicDBObject bo : objectList) {
        ObjectId id = bo.getObjectId("_id");
        map.put(id, bo);
      }
    }

    return map;
  }

  
  /**
   * Loads every matching document into memory in cursor order; a null query matches the whole
   * collection.
   */
  static List<BasicDBObject> readList(DBCollection collection, BasicDBObject query) {
    List<BasicDBObject> objects = new ArrayList<BasicDBObject>();
    DBCursor cursor = collection.find(query);
    while(cursor.hasNext()) {
      objects.add((BasicDBObject) cursor.next());
    }
    return objects;
  }
  
  public static void save(DBCollection collection, DBObject dbObject) {
    save(collection, dbObject, false);
  }

  public static void save(DBCollection collection, DBObject dbObject, boolean debug) {
    // The object is always logged, even when debug suppresses the write, so debug mode is a dry
    // run.
    final String objectLogTxt = PRETTY_PRINT ? prettyPrint(dbObject) : dbObject.toString();
    log("saving " + collection.getName() + " " + objectLogTxt);
    if (!debug) {
      collection.save(dbObject);
    }
  }

  protected void update(DBCollection dbCollection, DBObject query, DBObject update) {
    // Single-document update, no upsert, not a dry run.
    update(dbCollection, query, update, false, false);
  }

  protected void update(DBCollection dbCollection, DBObject query, DBObject update, boolean multi, boolean debug) {
    final String queryTxt = PRETTY_PRINT ? prettyPrint(query) : query.toString();
    final String updateTxt = PRETTY_PRINT ? prettyPrint(update) : update.toString();
    log("updating " + dbCollection.getName() + " q=" + queryTxt + " u=" + updateTxt);
    if (!debug) {
      // Upsert is always false here; with multi=false only the first matching document changes.
      dbCollection.update(query, update, false, multi);
    }
  }

  /**
   * Keys that are absent are ignored; a null object is rejected rather than silently skipped.
   */
  protected void removeFields(BasicDBObject object, String... keys) {
    if (object == null) {
      throw new IllegalArgumentException("null object");
    }
    for (String key : keys) {
      object.remove(key);
    }
  }

  @SuppressWarnings("deprecation")
  protected void renameField(BasicDBObject object, String from, String to) {
    // Null names or identical names are a no-op; renaming a field onto itself would otherwise
    // delete it.
    if (from == null || to == null || from.equals(to)) {
      return;
    }
    if (object.containsField(from)) {
      // An existing "to" field is overwritten; if "from" is absent the object is left unchanged.
      object.put(to, object.get(from));
      object.remove(from);
    }
  }

  protected BasicDBObject dbo(String key, Object value) {
    return new BasicDBObject(key, value);
  }

  public static void log(String msg) {
    // Writes to stderr directly, bypassing the slf4j logger.
    System.err.println(msg);
  }
  
  public static String prettyPrint(DBObject json) {
    return Json.toStringPretty(json);
  }
}
