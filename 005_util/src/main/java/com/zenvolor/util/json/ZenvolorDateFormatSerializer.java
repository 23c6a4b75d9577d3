/*
 * Writes a Date as a string produced by ZenvolorDateFormat, with a new format object for each
 * call. A null value causes nothing to be written.
 */
package com.zenvolor.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.zenvolor.util.ZenvolorDateFormat;

import java.io.IOException;
import java.util.Date;

public class ZenvolorDateFormatSerializer extends JsonSerializer<Date> {

  @Override
  public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
          JsonProcessingException {

    ZenvolorDateFormat format = new ZenvolorDateFormat();

    if (value != null) {
      jgen.writeString(format.format(value));
    }
  }
}
