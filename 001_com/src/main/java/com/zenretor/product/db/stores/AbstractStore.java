/*
 * Gives subclasses a MongoDB store bound to one collection by name. Setup runs in two steps: brew
 * takes Dependencies, the MongoMapper and a MongoCollection for collectionName from the Brewery,
 * and start then creates whatever indexes getIndexes lists. After that, helpers build Query and
 * Update objects, convert entities to and from database objects through the MongoMapper, and wrap
 * find, count, distinct, insert, save, delete, update and aggregation calls, each tagged with a
 * description string passed to the collection.
 */
package com.zenretor.product.db.stores;

import com.zenretor.mongo.Index;
import com.zenretor.mongo.MongoCollection;
import com.zenretor.mongo.MongoDb;
import com.zenretor.product.db.Aggregation;
import com.zenretor.product.db.Fields;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.product.engine.MongoMapper;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.configuration.Startable;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;

public class AbstractStore implements Brewable, Startable {

  public static final Logger log = MongoDb.log;

  public static final String _ID = "_id";

  protected String collectionName;
  protected MongoMapper mongoMapper;
  protected MongoCollection dbCollection;
  protected Dependencies dependencies;

  public AbstractStore(String collectionName) {
    this.collectionName = collectionName;
  }

  /**
   * Must run before start and before any query helper, since nearly every other method reads
   * dbCollection or mongoMapper, which are set here.
   */
  @Override
  public void brew(Brewery brewery) {
    this.dependencies = brewery.get(Dependencies.class);
    this.dbCollection = brewery.get(MongoDb.class).createCollection(collectionName);
    this.mongoMapper = brewery.get(MongoMapper.class);
  }

  @Override
  public void start(Brewery brewery) {
    createIndexes();
  }

  protected void createIndexes() {
    List<Index> indexes = getIndexes();
    if (indexes!=null && !indexes.isEmpty()) {
      for (Index index : indexes) {
        dbCollection.getDbCollection().createIndex(index.get());
      }
    }
  }

  public boolean isAccessibleFromReporting() {
    return false;
  }

  public String getCollectionName() {
    return collectionName;
  }

  /**
   * Returns null by default, so a store that does not override it gets no indexes at start.
   */
  public List<Index> getIndexes() {
    return null;
  }

  protected Query createQuery() {
    return new Query();
  }

  protected Query createQuery(ObjectId entityId) {
    return new Query()._id(entityId);
  }

  protected Update createUpdate() {
    return new Update();
  }

  protected long count(String description, Query query) {
    return dbCollection.count(description, query.get());
  }

  /**
   * Passes null as the element type, so raw driver values come back without mapping.
   */
  protected <T> List<T> distinct(String description, String key, Query query) {
    return distinct(description, key, query, null);
  }

  /**
   * Runs the distinct database command by hand and reads its values array. With an element type,
   * each value is mapped through the MongoMapper into a new list; without one, the driver's
   * BasicDBList itself is returned as the list.
   */
  protected <T> List<T> distinct(String description, String key, Query query, Class<T> returnElementType) {
    BasicDBObject cmd = new BasicDBObject()
      .append("distinct", dbCollection.getDbCollection().getName())
      .append("key", key)
      .append("query", query.get());

    CommandResult result = dbCollection.getDbCollection().getDB().command(cmd);
    BasicDBList dbValues = (BasicDBList) result.get("values");

    List<T> values = null;
    if (returnElementType!=null) {
      values = new ArrayList<>();
      for (Object dbValue:dbValues) {
        T value = mongoMapper.read(dbValue, returnElementType);
        values.add(value);
      }
    } else {
      values = (List) dbValues;
    }

    return values;
  }

  /**
   * Uses the driver's own distinct call rather than a command. A null result gives an empty list,
   * and each value passes through mongoToEntity.
   */
  protected <T> List<T> distinct(String fieldName, Query query, Class<T> resultClass) {
    List<T> result = new ArrayList<>();
    List dbResult = dbCollection.getDbCollection().distinct(fieldName, query.get());
    if (dbResult!=null) {
      for (Object dbValue: dbResult) {
        T entity = mongoToEntity(dbValue, resultClass);
        result.add(entity);
      }
    }
    return result;
  }

  /**
   * True only when exactly one document matches both _id and organizationId, so an entity that
   * belongs to another organization counts as absent.
   */
  public boolean existsInOrganization(ObjectId organizationId, ObjectId entityId) {
    Query query = new Query()
      ._id(entityId)
      .organizationId(organizationId);

    return count("exists-"+collectionName, query)==1;
  }

  /**
   * Returns null for null input without calling the mapper, which lets the find helpers pass an
   * absent document straight through.
   */
  protected <T> T mongoToEntity(Object _id, Class<T> clazz) {
    if (_id == null) {
      return null;
    }
    return mongoMapper.read(_id, clazz);
  }

  protected <T> BasicDBObject entityToMongo(T entity) {
    return (BasicDBObject) mongoMapper.write(entity);
  }

  protected <T> BasicDBList entitiesToMongo(Collection<T> entities) {
    return (BasicDBList) mongoMapper.write(entities);
  }

  protected <T> void insertEntity(String description, T entity) {
    BasicDBObject dbEntity = entityToMongo(entity);
    dbCollection.insert(description, dbEntity);
  }

  protected <T> boolean saveEntity(String description, T entity) {
    BasicDBObject dbEntity = entityToMongo(entity);
    WriteResult result = dbCollection.save(description, dbEntity);
    return result.getN()>0;
  }

  protected boolean deleteEntity(String description, Query query) {
    WriteResult result = dbCollection.remove(description, query.get());
    return result.getN()>0;
  }

  protected <T> T findEntity(String description, Query query, Fields fields, Class<T> entityClass) {
    DBObject entity = dbCollection.findOne(description, query.get(), fields!=null ? (DBObject) fields.get() : null);
    return mongoToEntity(entity, entityClass);
  }

  protected <T> List<T> findEntities(String description, Query query, Fields fields, Class<T> entityClass) {
    List<T> entities = new ArrayList<>();

    DBCursor dbCursor = dbCollection.find(description, query.get(), fields!=null ? (DBObject) fields.get() : null);
    // Cursor settings carried by the Query are applied before the first hasNext, while the cursor
    // can still be configured.
    query.applyCursorConfigs(dbCursor);
    while (dbCursor.hasNext()) {
      BasicDBObject dbTask = (BasicDBObject) dbCursor.next();
      T entity = mongoToEntity(dbTask, entityClass);
      entities.add(entity);
    }

    return entities;
  }

  protected BasicDBObject findAndModifyEntity(String description, Query query, Update update) {
    return dbCollection.findAndModify(description, query.get(), update.get());
  }

  /**
   * Maps the raw result through mongoToEntity, so a null result yields null.
   */
  protected <T> T findAndModifyEntity(String description, Query query, Update update, Class<T> entityClass) {
    BasicDBObject dbObject = findAndModifyEntity(description, query, update);
    return mongoToEntity(dbObject, entityClass);
  }

  public boolean update(String description, Query query, Update update) {
    WriteResult result = dbCollection.update(description, query.get(), update.get());
    return result.getN() > 0;
  }

  /**
   * Passes upsert as false and lets the caller choose whether every matching document is changed
   * or only one.
   */
  protected boolean update(String description, Query query, Update update, boolean multi) {
    WriteResult result = dbCollection.update(description, query.get(), update.get(), false, multi);
    return result.getN() > 0;
  }

  public boolean update(String description, DBObject query, DBObject update) {
    WriteResult result = dbCollection.update(description, query, update);
    return result.getN() > 0;
  }

  /**
   * Each result document becomes one row of its field values in key order, without the names; for
   * example, a result {_id: "a", total: 5} becomes the row ["a", 5].
   */
  public List<List<Object>> aggregateEntitiesForReport(String description, Aggregation aggregation) {
    List<List<Object>> rows = new ArrayList<>();
    Iterator<BasicDBObject> aggregate = dbCollection.aggregate(description, aggregation.get(), aggregation.getOptions());
    while (aggregate.hasNext()) {
      BasicDBObject dbTask = aggregate.next();
      rows.add(dbTask.values().stream().collect(Collectors.toList()));
    }
    return rows;
  }

  protected <T> List<T> aggregate(String description, Aggregation pipeline, Class<T> returnType) {
    List<T> entities = new ArrayList<>();

    Iterator<BasicDBObject> dbItems = aggregate(description, pipeline);
    while (dbItems.hasNext()) {
      T entity = mongoToEntity(dbItems.next(), returnType);
      entities.add(entity);
    }

    return entities;
  }

  protected Iterator<BasicDBObject> aggregate(String description, Aggregation pipeline) {
    return dbCollection.aggregate(description, pipeline.get(), pipeline.getOptions());
  }

  /**
   * Both bounds are exclusive. With both set, they are joined in an and of two subqueries; with
   * one set, only that bound is added; with neither, the query is unchanged.
   */
  protected void filterTimespan(Query query, String fieldName, LocalDateTime after, LocalDateTime before) {
    if (before != null && after != null) {
      query.and(
        createQuery().lt(fieldName, before.toDate()),
        createQuery().gt(fieldName, after.toDate())
      );
    } else if (before != null) {
      query.lt(fieldName, before.toDate());
    } else if (after != null) {
      query.gt(fieldName, after.toDate());
    }
  }
  /**
   * Same as filterTimespan, except the lower bound uses gte, so a value equal to after matches
   * while one equal to before still does not.
   */
  protected void filterTimespanInclusive(Query query, String fieldName, LocalDateTime after, LocalDateTime before) {
    if (before != null && after != null) {
      query.and(
        createQuery().lt(fieldName, before.toDate()),
        createQuery().gte(fieldName, after.toDate())
      );
    } else if (before != null) {
      query.lt(fieldName, before.toDate());
    } else if (after != null) {
      query.gte(fieldName, after.toDate());
    }
  }

  /**
   * Splits the trimmed text on single spaces and builds one quoted, case-insensitive pattern per
   * term, so special characters match literally. For example, "a.b  c" gives patterns for "a.b",
   * an empty term and "c", because consecutive spaces produce an empty term.
   */
  protected List<Pattern> createStringFilterPattern(String searchQuery) {
    searchQuery = searchQuery.trim();
    String[] terms = searchQuery.split(" ");
    List<Pattern> patterns = new LinkedList<>();
    for (String term : terms) {
      patterns.add(Pattern.compile(Pattern.quote(term), Pattern.CASE_INSENSITIVE));
    }
    return patterns;
  }

  public MongoCollection getDbCollection() {
    return dbCollection;
  }

  /**
   * Looks up a dependency by the class's fully qualified name and casts it, unchecked, to the
   * requested type.
   */
  protected <T> T resolve(Class<T> type) {
    return (T) dependencies.get(type.getName());
  }
}
