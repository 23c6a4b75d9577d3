package com.zenretor.workflow.impl.json;

/**
 * Converts the objects of one type to and from their JSON form: maps, lists, strings, numbers,
 * booleans and the values the mappings keep as they are (for Mongo e.g. ObjectId and Date).
 */
public interface JsonTypeMapper<T> {

  T read(Object json, JsonReader jsonReader);

  void write(T objectValue, JsonWriter jsonWriter);
}
