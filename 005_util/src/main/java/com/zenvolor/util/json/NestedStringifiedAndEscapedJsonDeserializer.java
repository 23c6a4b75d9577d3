/*
 * Jackson deserializer for a property whose value may arrive as XML-escaped JSON text inside a
 * string rather than as real JSON. Jackson calls createContextual with the annotated property, and
 * the returned instance reads the target type from that property. The instance made without a
 * property has no type to read, so deserialization relies on createContextual having run first.
 * Strings are unescaped and parsed with JacksonUtil's shared mapper. Arrays are handled element by
 * element, and any other token is deserialized normally for the full type.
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
import com.zenvolor.util.formatting.StringUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A deserializer that expects a value that is a stringified and escaped json object. 
 */
public class NestedStringifiedAndEscapedJsonDeserializer extends StdDeserializer<Object> implements ContextualDeserializer {

    private static final long serialVersionUID = 1L;

    /**
     * The property being read. Its declared type, or that type's content type inside arrays, is
     * the parse target.
     */
    private final BeanProperty property;
    
    protected NestedStringifiedAndEscapedJsonDeserializer() {
        super(Object.class);
        this.property = null;
    }
    
    private NestedStringifiedAndEscapedJsonDeserializer(BeanProperty property) {
        super(property.getType());
        this.property = property;
    }
    
    @Override
    public JsonDeserializer<?> createContextual(DeserializationContext ctxt,
            BeanProperty property) throws JsonMappingException {
        // A fresh instance per property lets one deserializer class serve properties of different
        // types.
        return new NestedStringifiedAndEscapedJsonDeserializer(property);
    }

    @Override
    public Object deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        
        switch(jp.getCurrentToken()) {
        case START_ARRAY:
            final ArrayList<Object> array = new ArrayList<>();
            // Each pass starts at one element. For non-string elements, the delegated deserializer
            // consumes the whole nested value, so the loop resumes at the next element.
            while(jp.nextToken() != JsonToken.END_ARRAY) {
                if(jp.getCurrentToken() == JsonToken.VALUE_STRING) {
                    array.add(JacksonUtil.getDefaultMapper().readValue(
                            StringUtil.unescapeXml(jp.getText()), property.getType().getContentType()));
                } else {
                    array.add(ctxt.findContextualValueDeserializer(
                            property.getType().getContentType(), property).deserialize(jp, ctxt));
                }
            }
            // The result is always an ArrayList, whatever collection type the property declares.
            return array;

        // A single string is unescaped and parsed as the full property type, so
        // '{&quot;a&quot;:1}' reads as the object {"a":1}.
        case VALUE_STRING:
            return JacksonUtil.getDefaultMapper().readValue(
                    StringUtil.unescapeXml(jp.getText()), property.getType());

        default:
            // Real JSON objects, numbers and other tokens go to the deserializer Jackson would
            // normally use for the property's type.
            return ctxt.findContextualValueDeserializer(property.getType(), property).deserialize(jp, ctxt);
        }
    }
}
