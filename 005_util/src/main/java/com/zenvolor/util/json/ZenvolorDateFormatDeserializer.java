/*
 * Turns the text of the current token into a Date using the platform's ZenvolorDateFormat. It
 * wraps a parse failure in an IOException so that it fits the method's throws clause.
 */
package com.zenvolor.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.zenvolor.util.ZenvolorDateFormat;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * Class to deserialize dates in the format expected by the platform.
 */
public class ZenvolorDateFormatDeserializer extends JsonDeserializer<Date> {

  @Override
  public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
    // A new format object is made on every call, so calls share no format state.
    ZenvolorDateFormat dateFormat = new ZenvolorDateFormat();
    
    final String dateString = jp.getText();
    
    if (dateString != null) {
      try {
        return dateFormat.parse(dateString);
      } catch (final ParseException e) {
        throw new IOException(e);
      }
    }
    // Reached only when the token has no text, and the property is then set to null.
    return null;
  }
}
