/*
 * Maps the JSON body of a patch request into a PatchUpdate that pairs a typed Patchable object
 * with the raw incoming map. The element class comes from the first type argument of the declared
 * PatchUpdate type. Writing emits only the typed updates, not the raw map.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.rest.PatchUpdate;
import com.zenretor.rest.Patchable;
import com.zenretor.workflow.impl.json.JsonReader;
import com.zenretor.workflow.impl.json.JsonWriter;
import com.zenretor.workflow.impl.json.types.AbstractTypeMapper;
import com.zenretor.workflow.impl.util.Reflection;

import java.lang.reflect.Type;
import java.util.Map;

public class PatchUpdateStreamMapper extends AbstractTypeMapper<PatchUpdate> {

  Class<?> elementClass;

  public PatchUpdateStreamMapper(Type type) {
    this.elementClass = (Class) Reflection.getTypeArg(type, 0);
  }

  @Override
  public PatchUpdate read(Object jsonValue, JsonReader jsonReader) {
    // Assumes the JSON value is an object map; any other shape fails this cast.
    Map<String,Object> jsonUpdates = (Map<String,Object>) jsonValue;
    Patchable updates = (Patchable) jsonReader.readObject(jsonUpdates, elementClass);
    return new PatchUpdate<>(updates, jsonUpdates);
  }

  @Override
  public void write(PatchUpdate objectValue, JsonWriter jsonWriter) {
    jsonWriter.writeObject(objectValue.updates);
  }
}
