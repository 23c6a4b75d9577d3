/*
 * Reads a property whose JSON value may itself be a string holding JSON, and turns it into the
 * declared type of that property. Jackson first gets this class through the protected no-arg
 * constructor and then calls createContextual, which builds the per-property instance that
 * deserialize needs. deserialize branches on the current token: a string is parsed again as JSON,
 * an array is walked element by element, and anything else goes to the usual deserializer for the
 * declared type.
 */
package com.zenvolor.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A deserializer which allows nested stringfied json content. Example:
 *   "obj": "{\"prop\":\"value\"}"
 * will result in the nested object 'obj' being deserialized. Elements of an array which are
 * stringified json are deserialized as well.
 */
public class NestedStringifiedJsonDeserializer extends StdDeserializer<Object> implements ContextualDeserializer {

  private static final long serialVersionUID = 1L;

  /**
   * Set only by createContextual; deserialize reads its type and content type, so the no-arg
   * instance, whose property is null, is not the one that reads values.
   */
  private final BeanProperty property;

  protected NestedStringifiedJsonDeserializer() {
    super(Object.class);
    this.property = null;
  }

  private NestedStringifiedJsonDeserializer(BeanProperty property) {
    super(property.getType());
    this.property = property;
  }

  @Override
  public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property)
          throws JsonMappingException {
    return new NestedStringifiedJsonDeserializer(property);
  }

  @Override
  public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
    switch (jp.getCurrentToken()) {
    case START_ARRAY: {
      // The result is always a plain ArrayList, whatever collection type the property declares.
      ArrayList array = new ArrayList();

      // Each element is handled on its own, so ["{\"a\":1}", {"a":2}] yields two objects of the
      // content type: one parsed from the string and one read directly.
      while (jp.nextToken() != JsonToken.END_ARRAY) {

        if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
          // The string is parsed by the default mapper from JacksonUtil, not by the mapper that
          // runs the outer read.
          array.add(JacksonUtil.getDefaultMapper().readValue(jp.getText(), property.getType().getContentType()));
        } else {
          JsonDeserializer<Object> deserializer =
                  ctxt.findContextualValueDeserializer(property.getType().getContentType(), property);
          array.add(deserializer.deserialize(jp, ctxt));
        }
      }
      return array;
    }
    case VALUE_STRING: {
      return JacksonUtil.getDefaultMapper().readValue(jp.getText(), property.getType());
    }
    default: {
      JsonDeserializer<Object> deserializer = ctxt.findContextualValueDeserializer(property.getType(), property);
      return deserializer.deserialize(jp, ctxt);
    }
    }
  }
}
