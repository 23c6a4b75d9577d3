package com.zenretor.workflow.impl.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;

/**
 * Reads and writes objects as JSON text. The objects are mapped to and from a tree of maps, lists
 * and values by the mappings; Jackson only turns that tree into text and back.
 */
public class JsonStreamMapper {

  protected Mappings mappings = new Mappings();
  protected ObjectMapper objectMapper = new ObjectMapper();

  public JsonStreamMapper() {
    // writers and readers belong to the caller, who may go on using them
    objectMapper.getFactory().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
    objectMapper.getFactory().disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
  }

  public Mappings getMappings() {
    return mappings;
  }

  public String write(Object object) {
    StringWriter stringWriter = new StringWriter();
    write(object, stringWriter);
    return stringWriter.toString();
  }

  public String writeToString(Object object) {
    return write(object);
  }

  public void write(Object object, Writer writer) {
    Object json = new JsonWriter(mappings).toJson(object);
    try {
      objectMapper.writeValue(writer, json);
    } catch (IOException e) {
      throw new RuntimeException("Couldn't write JSON: " + e.getMessage(), e);
    }
  }

  public <T> T read(Reader reader, Type type) {
    Object json;
    try {
      json = objectMapper.readValue(reader, Object.class);
    } catch (IOException e) {
      throw new RuntimeException("Couldn't read JSON: " + e.getMessage(), e);
    }
    return readJsonObject(json, type);
  }

  /** Reads an object from JSON that is already parsed into maps, lists and values. */
  public <T> T readJsonObject(Object json, Type type) {
    return new JsonReader(mappings).readObject(json, type);
  }
}
