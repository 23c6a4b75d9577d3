package com.zenretor.product.engine;

import com.zenretor.product.common.Identifiable;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.impl.json.JsonReader;
import com.zenretor.workflow.impl.json.JsonTypeMapper;
import com.zenretor.workflow.impl.json.JsonWriter;
import com.zenretor.workflow.impl.json.Mappings;
import com.zenretor.workflow.impl.json.types.AbstractTypeMapper;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/**
 * Maps objects to and from Mongo documents (BasicDBObject and BasicDBList). ObjectIds and Dates are
 * stored as they are, LocalDateTimes as Dates. Documents (Identifiable objects, workflows and workflow
 * instances) keep their id in "_id", also where they are nested; other objects, such as identities and
 * participants inside a document, keep their "id", as the queries name it. A field with {@code @JsonProperty}
 * is stored under that name. Knows every {@code @TypeName} class of the product and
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
    return new JsonWriter(mappings).toJson(object);
  }

  public <T> T read(Object dbValue, Class<T> type) {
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

    @Override
    public String getJsonFieldName(Class<?> clazz, Field field) {
      JsonProperty property = field.getAnnotation(JsonProperty.class);
      if (property!=null) {
        return property.value();
      }
      return ID.equals(field.getName()) && isDocument(clazz) ? _ID : field.getName();
    }

    private static boolean isDocument(Class<?> clazz) {
      return Identifiable.class.isAssignableFrom(clazz) || AbstractWorkflow.class.isAssignableFrom(clazz)
        || WorkflowInstanceImpl.class.isAssignableFrom(clazz);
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
