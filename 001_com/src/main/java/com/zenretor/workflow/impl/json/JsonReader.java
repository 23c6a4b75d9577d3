package com.zenretor.workflow.impl.json;

import java.lang.reflect.Type;

/**
 * Reads objects of a given type from their JSON form with the mappers of the mappings.
 */
public class JsonReader {

  protected Mappings mappings;

  public JsonReader(Mappings mappings) {
    this.mappings = mappings;
  }

  @SuppressWarnings("unchecked")
  public <T> T readObject(Object json, Type type) {
    if (json == null) {
      return null;
    }
    return (T) mappings.getTypeMapper(type).read(json, this);
  }
}
