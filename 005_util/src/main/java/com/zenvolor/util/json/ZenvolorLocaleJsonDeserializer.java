/*
 * Turns a JSON string such as a locale tag into a java.util.Locale through LocaleUtil.getLocale.
 * Jackson calls createContextual for each property, and the returned instance reads the value.
 * Only string tokens are accepted.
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
import com.zenvolor.util.LocaleUtil;
import com.zenvolor.util.exception.InvalidLocaleException;

import java.io.IOException;
import java.util.Locale;

public class ZenvolorLocaleJsonDeserializer extends StdDeserializer<Locale> implements ContextualDeserializer {

  private static final long serialVersionUID = 8502551873293892182L;

  protected ZenvolorLocaleJsonDeserializer() {
    super(Locale.class);
  }

  private ZenvolorLocaleJsonDeserializer(BeanProperty property) {
    // Only the property's type is used, as the handled type; the property is not stored.
    super(property.getType());
  }

  @Override
  public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property)
          throws JsonMappingException {
    return new ZenvolorLocaleJsonDeserializer(property);
  }

  @Override
  public Locale deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
    switch (jp.getCurrentToken()) {
    case VALUE_STRING: {
      try {
        return LocaleUtil.getLocale(jp.getText());
      } catch (InvalidLocaleException e) {
        // An InvalidLocaleException from LocaleUtil is wrapped so that it leaves through the
        // IOException of the method signature.
        throw new IOException(e);
      }
    }
    default: {
      // Numbers, objects, arrays and other non-string tokens are rejected with an
      // IllegalArgumentException rather than a Jackson mapping exception.
      throw new IllegalArgumentException("wrong type");
    }
    }
  }
}
