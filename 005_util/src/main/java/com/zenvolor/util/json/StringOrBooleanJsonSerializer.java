/*
 * Writes String properties as JSON booleans when their text is "true" or "false" in any case, and
 * as JSON strings otherwise. Jackson calls createContextual for each property and uses the
 * returned instance to serialize that property's values.
 */
package com.zenvolor.util.json;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * A serializer which serializes string values to a boolean type if the string is "false" or "true"
 * (ignoring case). Unmatching properties will remain strings.
 */
public class StringOrBooleanJsonSerializer extends StdSerializer<String> implements ContextualSerializer {

  protected StringOrBooleanJsonSerializer() {
    super(String.class);
  }

  /**
   * Only the property's type is kept, as the handled type; the property itself is not stored.
   */
  private StringOrBooleanJsonSerializer(BeanProperty property) {
    super(property.getType());
  }

  @Override
  public JsonSerializer<?> createContextual(SerializerProvider provider, BeanProperty property)
      throws JsonMappingException {
    return new StringOrBooleanJsonSerializer(property);
  }

  @Override
  public void serialize(String value, JsonGenerator jsonGen, SerializerProvider provider) throws IOException,
      JsonGenerationException {
    // Compares against "true" and "false" ignoring case, so "TRUE" is written as true and "False"
    // as false. "yes" or " true" with a leading space do not match and stay strings.
    if (value.equalsIgnoreCase(Boolean.TRUE.toString())){
      jsonGen.writeBoolean(true);
    } else if (value.equalsIgnoreCase(Boolean.FALSE.toString())) {
      jsonGen.writeBoolean(false);
    } else {
      jsonGen.writeString(value);
    }
  }

}
