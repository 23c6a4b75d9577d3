package com.zenvolor.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvolor.util.formatting.StringUtil;

import java.io.IOException;

/**
 * Deserialize a stringified and xml-escaped json array into the type of the property. The string
 * is unescaped and then read with the parser's object mapper, e.g. the property
 *
 *  "objs": "[{&quot;firstname&quot;:&quot;xyz&quot;},5,[1,2,3]]"
 *
 * is deserialized like the array [{"firstname":"xyz"},5,[1,2,3]]. An empty string is read as an
 * empty array. Content which is not a string is deserialized as it is.
 */
public class StringifiedAndEscapedJsonArrayDeserializer extends StringifiedAndEscapedJsonDeserializer {

    private static final long serialVersionUID = 1L;

    protected StringifiedAndEscapedJsonArrayDeserializer() {
        super();
    }

    private StringifiedAndEscapedJsonArrayDeserializer(BeanProperty property) {
        super(property);
    }

    @Override
    public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property)
            throws JsonMappingException {
        return new StringifiedAndEscapedJsonArrayDeserializer(property);
    }

    @Override
    public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        switch (jp.getCurrentToken()) {
        case VALUE_STRING: {
            String content = jp.getText();
            // An empty string stands for an empty array, so "" reads as [] and not as a parse
            // error.
            if (content.isEmpty()) {
                content = "[]";
            }

            // This uses the parser's own codec, not the default mapper as the base class does, so
            // settings of the calling mapper apply; the cast assumes that codec is an
            // ObjectMapper.
            return ((ObjectMapper) ctxt.getParser().getCodec())
                    .readValue(StringUtil.unescapeXml(content), property.getType());
        }
        default: {
            // maybe the content is just a regular array
            JsonDeserializer<Object> deserializer = ctxt.findContextualValueDeserializer(property.getType(), property);
            return deserializer.deserialize(jp, ctxt);
        }
        }
    }

}
