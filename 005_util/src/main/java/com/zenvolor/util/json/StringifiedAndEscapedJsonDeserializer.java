package com.zenvolor.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.zenvolor.util.formatting.StringUtil;

import java.io.IOException;

/**
 * Deserializer for stringified objects in escaped json content and their respective pojos. For
 * example the json-string:
 *
 * { 
 *   "obj": {
 *     "firstname": "xyz"
 *   } 
 * }
 *
 * Is serialized first using a stringifying serializer resulting in
 *
 *  "obj": "{\"firstname\": \"xyz\"}"
 *
 * Which is escaped via a xml-escaper resulting in
 *
 * "obj": "{&quot;firstname&quot;:&quot;xyz&quot;}"
 *
 * This makes sure the following is correctly deserialized to a mapping into the property "obj":
 *
 *  "obj": "{&quot;firstname&quot;:&quot;xyz&quot;}"
 */
public class StringifiedAndEscapedJsonDeserializer extends StdDeserializer<Object> implements ContextualDeserializer {

    private static final long serialVersionUID = 1L;

    /**
     * Protected so the array subclass can read the target type; it is null only on the no-arg
     * instance.
     */
    protected final BeanProperty property;

    protected StringifiedAndEscapedJsonDeserializer() {
        super(Object.class);
        this.property = null;
    }

    /**
     * Uses the type of the given property as target type.
     */
    protected StringifiedAndEscapedJsonDeserializer(BeanProperty property) {
        // The target type comes from the property, so one class serves every annotated field.
        super(property.getType());
        this.property = property;
    }

    @Override
    public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property)
            throws JsonMappingException {
        // Subclasses override this to return their own type; without the override, contextualizing
        // would fall back to this base class.
        return new StringifiedAndEscapedJsonDeserializer(property);
    }

    @Override
    public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        switch (jp.getCurrentToken()) {
        case VALUE_STRING: {
            // Steps run in order: XML-unescape, then parse as json with the default mapper,
            // whatever mapper started the read.
            return JacksonUtil.getDefaultMapper().readValue(StringUtil.unescapeXml(jp.getText()), property.getType());
        }
        default: {
            // content which is not stringified is deserialized as it is
            JsonDeserializer<Object> deserializer = ctxt.findContextualValueDeserializer(property.getType(), property);
            // The contextual lookup keeps the property's annotations in effect for the non-string
            // case.
            return deserializer.deserialize(jp, ctxt);
        }
        }
    }
}
