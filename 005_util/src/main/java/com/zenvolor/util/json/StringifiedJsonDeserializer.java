/*
 * Reads a property whose value may be JSON packed into a string: a string token is parsed again as
 * JSON into the property's declared type, and any other token goes to the usual deserializer for
 * that type. The per-property instance comes from createContextual, and deserialize relies on the
 * property it stores.
 */
package com.zenvolor.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class StringifiedJsonDeserializer extends StdDeserializer<Object> implements ContextualDeserializer {

  private static final long serialVersionUID = 1L;

  /**
   * Null in the instance made by the no-arg constructor; only instances from createContextual
   * carry the type that deserialize reads.
   */
  private final BeanProperty property;

  protected StringifiedJsonDeserializer() {
    super(Object.class);
    this.property = null;
  }

  private StringifiedJsonDeserializer(BeanProperty property) {
    super(property.getType());
    this.property = property;
  }

  @Override
  public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property)
          throws JsonMappingException {
    return new StringifiedJsonDeserializer(property);
  }

  @Override
  public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
    switch (jp.getCurrentToken()) {
    case VALUE_STRING: {
      // For example "{\"id\":3}" is parsed as the object {"id":3} of the declared type. The
      // default mapper from JacksonUtil does this parse, not the mapper running the outer read.
      return JacksonUtil.getDefaultMapper().readValue(jp.getText(), property.getType());
    }
    default: {
      // Objects, arrays, numbers and other non-string tokens are read as ordinary JSON for the
      // declared type.
      JsonDeserializer<Object> deserializer = ctxt.findContextualValueDeserializer(property.getType(), property);
      return deserializer.deserialize(jp, ctxt);
    }
    }
  }
}
