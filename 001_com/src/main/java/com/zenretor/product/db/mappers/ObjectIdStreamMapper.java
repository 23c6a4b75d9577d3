/*
 * Serves both as the factory and as the mapper: it returns itself for the ObjectId type and null
 * for any other. Ids are written as their hex string and read back through new ObjectId(String).
 */
package com.zenretor.product.db.mappers;

import com.zenretor.workflow.impl.json.JsonReader;
import com.zenretor.workflow.impl.json.JsonTypeMapper;
import com.zenretor.workflow.impl.json.JsonTypeMapperFactory;
import com.zenretor.workflow.impl.json.JsonWriter;
import com.zenretor.workflow.impl.json.Mappings;
import com.zenretor.workflow.impl.json.types.AbstractTypeMapper;

import java.lang.reflect.Type;

import org.bson.types.ObjectId;

public class ObjectIdStreamMapper extends AbstractTypeMapper<ObjectId> implements JsonTypeMapperFactory {

  @Override
  public JsonTypeMapper createTypeMapper(Type type, Class<?> clazz, Mappings mappings) {
    if (type==ObjectId.class) {
      return this;
    }
    return null;
  }

  @Override
  public ObjectId read(Object jsonIdString, JsonReader jsonReader) {
    // A JSON value that is not a String throws ClassCastException, and a malformed id string is
    // rejected by the ObjectId constructor.
    return new ObjectId((String)jsonIdString);
  }

  @Override
  public void write(ObjectId objectIdValue, JsonWriter jsonWriter) {
    jsonWriter.writeString(objectIdValue.toString());
  }
}
