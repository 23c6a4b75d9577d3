/*
 * Passes each database operation straight through to the wrapped DBCollection and logs it at debug
 * level on the shared db logger. The request line has the caller's description, the collection
 * name and the query, update or fields, and the answer line has the result, for calls that finish
 * at once. find and aggregate return lazy cursors, so only their requests are logged. Overloads
 * without fields, options or the upsert and multi flags delegate with defaults. The DBCollection
 * field is public, and calls made on it directly are not logged.
 */
package com.zenretor.mongo;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.LoggingDBCollection;
import com.mongodb.WriteResult;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * Wraps a DBCollection and logs every call at debug level under the description the caller
 * gives (for example "find-editor-workflow"): the request as " -description-> ..." and the
 * answer as "<-description- ...".
 */
public class MongoCollection {

  /**
   * This logger is shared with LoggingDBCollection's other users, so enabling debug for its one
   * name shows every call made through any MongoCollection.
   */
  private static final Logger log = LoggingDBCollection.dbLogger;

  public DBCollection dbCollection;

  public MongoCollection(DBCollection dbCollection) {
    this.dbCollection = dbCollection;
  }

  public DBCollection getDbCollection() {
    return dbCollection;
  }

  public long count(String description, DBObject query) {
    // The {} placeholders are filled only when debug is enabled, but the arguments, name()
    // included, are still evaluated on every call.
    log.debug(" -{}-> {}.count q={}", description, name(), query);
    long count = dbCollection.count(query);
    log.debug("<-{}- {}", description, count);
    return count;
  }

  public WriteResult insert(String description, DBObject dbObject) {
    log.debug(" -{}-> {}.insert {}", description, name(), dbObject);
    WriteResult writeResult = dbCollection.insert(dbObject);
    log.debug("<-{}- {}", description, writeResult);
    return writeResult;
  }

  public WriteResult save(String description, DBObject dbObject) {
    log.debug(" -{}-> {}.save {}", description, name(), dbObject);
    WriteResult writeResult = dbCollection.save(dbObject);
    log.debug("<-{}- {}", description, writeResult);
    return writeResult;
  }

  public WriteResult remove(String description, DBObject query) {
    log.debug(" -{}-> {}.remove q={}", description, name(), query);
    WriteResult writeResult = dbCollection.remove(query);
    log.debug("<-{}- {}", description, writeResult);
    return writeResult;
  }

  public BasicDBObject findOne(String description, DBObject query) {
    return findOne(description, query, null);
  }

  /**
   * Null fields return whole documents; null is returned when nothing matches.
   */
  public BasicDBObject findOne(String description, DBObject query, DBObject fields) {
    log.debug(" -{}-> {}.findOne q={} f={}", description, name(), query, fields);
    // The cast relies on the driver decoding documents as BasicDBObject, its default; a null
    // result casts to null.
    BasicDBObject dbObject = (BasicDBObject) dbCollection.findOne(query, fields);
    log.debug("<-{}- {}", description, dbObject);
    return dbObject;
  }

  public DBCursor find(String description, DBObject query) {
    return find(description, query, null);
  }

  /**
   * The cursor is lazy: it reads from the database while the caller iterates, so only the request
   * is logged.
   */
  public DBCursor find(String description, DBObject query, DBObject fields) {
    log.debug(" -{}-> {}.find q={} f={}", description, name(), query, fields);
    return dbCollection.find(query, fields);
  }

  public BasicDBObject findAndModify(String description, DBObject query, DBObject update) {
    return findAndModify(description, query, update, null);
  }

  /**
   * Updates the first match and returns it as it is after the update, or null when nothing
   * matched.
   */
  public BasicDBObject findAndModify(String description, DBObject query, DBObject update, DBObject fields) {
    log.debug(" -{}-> {}.findAndModify q={} u={} f={}", description, name(), query, update, fields);
    // The driver arguments in order: the projection, no sort (so whichever match the server finds
    // first), no removal, the update, return the new version, and no upsert, so an unmatched query
    // creates nothing.
    BasicDBObject dbObject = (BasicDBObject) dbCollection.findAndModify(query, fields, null, false, update, true, false);
    log.debug("<-{}- {}", description, dbObject);
    return dbObject;
  }

  public WriteResult update(String description, DBObject query, DBObject update) {
    // The defaults are no upsert, and only the first matching document is changed.
    return update(description, query, update, false, false);
  }

  public WriteResult update(String description, DBObject query, DBObject update, boolean upsert, boolean multi) {
    log.debug(" -{}-> {}.update q={} u={} upsert={} multi={}", description, name(), query, update, upsert, multi);
    WriteResult writeResult = dbCollection.update(query, update, upsert, multi);
    log.debug("<-{}- {}", description, writeResult);
    return writeResult;
  }

  public Iterator<BasicDBObject> aggregate(String description, List<DBObject> pipeline) {
    // Options from a builder with nothing set, so the driver's defaults apply.
    return aggregate(description, pipeline, AggregationOptions.builder().build());
  }

  /**
   * Results are read while the caller iterates, so only the request is logged.
   */
  public Iterator<BasicDBObject> aggregate(String description, List<DBObject> pipeline, AggregationOptions options) {
    log.debug(" -{}-> {}.aggregate {}", description, name(), pipeline);
    Cursor cursor = dbCollection.aggregate(pipeline, options);
    // Adapts the driver cursor to a typed iterator; remove is not overridden, so calling it throws
    // UnsupportedOperationException from Iterator's default.
    return new Iterator<BasicDBObject>() {
      @Override
      public boolean hasNext() {
        return cursor.hasNext();
      }
      @Override
      public BasicDBObject next() {
        // Each result is cast like findOne's, assuming the driver decodes it as BasicDBObject.
        return (BasicDBObject) cursor.next();
      }
    };
  }

  private String name() {
    return dbCollection.getName();
  }
}
