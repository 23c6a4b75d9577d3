package com.zenretor.workflow.impl.json;

import java.util.List;
import java.util.Map;

/**
 * Builds the JSON form of objects. Every write sets the JSON value of the object written last,
 * mappers of nested objects build theirs with {@link #toJson(Object)}.
 */
public class JsonWriter {

  protected Mappings mappings;
  protected Object json;

  public JsonWriter(Mappings mappings) {
    this.mappings = mappings;
  }

  /** Writes the object with the mapper of its class. */
  @SuppressWarnings("unchecked")
  public void writeObject(Object objectValue) {
    if (objectValue == null) {
      json = null;
    } else {
      mappings.getTypeMapper(objectValue.getClass()).write(objectValue, this);
    }
  }

  public void writeString(String stringValue) {
    json = stringValue;
  }

  /** Sets a value that already is in JSON form. */
  public void writeJson(Object jsonValue) {
    json = jsonValue;
  }

  /** Returns the JSON form of the object. */
  public Object toJson(Object objectValue) {
    writeObject(objectValue);
    return json;
  }

  public Map<String, Object> newJsonObject() {
    return mappings.newJsonObject();
  }

  public List<Object> newJsonArray() {
    return mappings.newJsonArray();
  }
}
