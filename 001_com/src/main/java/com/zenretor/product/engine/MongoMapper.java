package com.zenretor.product.engine;

import com.zenretor.product.acl.AccessIdentity;
import com.zenretor.product.common.Identifiable;
import com.zenretor.product.task.Participant;
import com.zenretor.workflow.impl.json.JsonReader;
import com.zenretor.workflow.impl.json.JsonTypeMapper;
import com.zenretor.workflow.impl.json.JsonWriter;
import com.zenretor.workflow.impl.json.Mappings;
import com.zenretor.workflow.impl.json.types.AbstractTypeMapper;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/**
 * Maps objects to and from Mongo documents (BasicDBObject and BasicDBList). ObjectIds and Dates are
 * stored as they are, LocalDateTimes as Dates. The id of the stored object itself is the document's
 * "_id" (not for identities and participants, which are written to be put inside other documents);
 * nested objects keep their "id", except Identifiable ones. Knows every {@code @TypeName} class of the product and
 * the engine, and the mapper factories of the product (those that take a MongoMapper or nothing).
 */
public class MongoMapper {

  public static final String ID = "id";
  public static final String _ID = "_id";

  protected Mappings mappings = new MongoMappings();

  public MongoMapper() {
    mappings.registerSubClasses(StreamMapper.PACKAGE);
    mappings.registerTypeMapperFactories(StreamMapper.MAPPERS_PACKAGE, this);
  }

  public Mappings getMappings() {
    return mappings;
  }

  /** Returns a BasicDBObject for beans and maps, a BasicDBList for collections, else the value. */
  public Object write(Object object) {
    Object dbValue = new JsonWriter(mappings).toJson(object);
    // identities and participants are kept inside other documents, whose queries name their id "id"
    if (dbValue instanceof BasicDBObject && ((BasicDBObject) dbValue).containsField(ID)
        && !(object instanceof AccessIdentity || object instanceof Participant)) {
      BasicDBObject dbObject = (BasicDBObject) dbValue;
      dbObject.put(_ID, dbObject.remove(ID));
    }
    return dbValue;
  }

  public <T> T read(Object dbValue, Class<T> type) {
    if (dbValue instanceof DBObject && ((DBObject) dbValue).containsField(_ID) && !Identifiable.class.isAssignableFrom(type)) {
      BasicDBObject dbObject = new BasicDBObject(((DBObject) dbValue).toMap());
      dbObject.put(ID, dbObject.remove(_ID));
      dbValue = dbObject;
    }
    return new JsonReader(mappings).readObject(dbValue, type);
  }

  static class MongoMappings extends Mappings {

    @Override
    protected JsonTypeMapper getValueMapper(Class<?> clazz) {
      if (clazz == ObjectId.class || clazz == Date.class) {
        return new ValueMapper(clazz);
      }
      if (clazz == LocalDateTime.class) {
        return new LocalDateTimeAsDateMapper();
      }
      return super.getValueMapper(clazz);
    }

    /** Identifiable objects keep their id in "_id" also where they are nested (queries name it so). */
    @Override
    public String getJsonFieldName(Class<?> clazz, Field field) {
      return ID.equals(field.getName()) && Identifiable.class.isAssignableFrom(clazz) ? _ID : field.getName();
    }

    @Override
    protected Map<String, Object> newJsonObject() {
      return new BasicDBObject();
    }

    @Override
    protected List<Object> newJsonArray() {
      return new BasicDBList();
    }
  }

  static class LocalDateTimeAsDateMapper extends AbstractTypeMapper<LocalDateTime> {

    @Override
    public LocalDateTime read(Object dbValue, JsonReader jsonReader) {
      return new LocalDateTime(dbValue);
    }

    @Override
    public void write(LocalDateTime value, JsonWriter jsonWriter) {
      jsonWriter.writeJson(value.toDate());
    }
  }
}
