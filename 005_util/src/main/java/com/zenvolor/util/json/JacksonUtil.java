/*
 * Keeps one statically configured Jackson ObjectMapper and wraps it for converting between Java
 * objects, org.json types and Jackson trees. Conversions between org.json and Jackson go through
 * the JSON text form. fromString, toJSON and toJSONArray log failures and return null, while the
 * parse and write methods pass exceptions up. getNewMapper hands out a copy, so per-use settings
 * such as a date format or indentation do not leak into the shared mapper.
 */
package com.zenvolor.util.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JacksonUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(JacksonUtil.class);
    /**
     * One instance is shared by every caller. getDefaultMapper exposes it directly, so
     * configuration changed through it affects all methods here.
     */
    private final static ObjectMapper MAPPER = new ObjectMapper();
    
    static {
        // Parsing is lenient: unquoted field names, comments and single values in place of arrays
        // are accepted, and unknown properties are ignored. Enums are written and read through
        // toString, and null values are left out of the output.
        MAPPER.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        MAPPER.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        MAPPER.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, true);
        MAPPER.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        MAPPER.configure(DeserializationFeature.READ_ENUMS_USING_TO_STRING, true);
        MAPPER.configure(SerializationFeature.WRITE_ENUMS_USING_TO_STRING, true);
        MAPPER.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        
        // Fields of any visibility are serialized, while getters, setters and
        // creators are ignored. Annotate fields with @JsonIgnore if you don't
        // want them to be serialized.
        MAPPER.setVisibilityChecker(
                             MAPPER.getSerializationConfig().getDefaultVisibilityChecker()
                               .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                               .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                               .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                               .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                               .withCreatorVisibility(JsonAutoDetect.Visibility.NONE)
                               );
    }
    
    /**
     * {@link ObjectMapper#readValue(JsonParser, Class)}
     */
    public static <T> T fromJson(JSONObject jsonRepresentation, Class<T> clazz) {
        // Serializes to text and reuses fromString, so any failure comes back as null.
        return fromString(jsonRepresentation.toString(), clazz);
    }
    
    /**
     * {@link ObjectMapper#readValue(String, Class)}
     */
    public static <T> T fromString(String stringRepresentation, Class<T> clazz) {
        try {
            // JsonProcessingException is an IOException, so the first catch takes parse and
            // mapping errors and the second other I/O errors. Both log and return null, which
            // callers cannot tell apart from parsing the literal null.
            return MAPPER.readValue(stringRepresentation, clazz);
        } catch (JsonProcessingException e) {
            LOGGER.warn(e.getMessage(), e);
            
            return null;
        } catch (IOException e) {
            LOGGER.warn(e.getMessage(), e);
            
            return null;
        }
    }
    
    public static JSONObject toJSON(Object objectToSerialize) {
        StringWriter w = new StringWriter();

        JSONObject serializedObject = null;

        try {
            JacksonUtil.MAPPER.writeValue(w, objectToSerialize);

            // If the object serializes to an array or a scalar, this JSONObject constructor
            // throws, and the catch below returns null.
            serializedObject = new JSONObject(w.toString());

        } catch (Exception e) {
            LOGGER.error("Could not serialize the following object to a JSONObject: " + objectToSerialize.toString(), e);
            return null;
        }

        return serializedObject;
    }
    
    public static JSONArray toJSONArray(Object objectToSerialize) {
        StringWriter w = new StringWriter();

        JSONArray serializedObject = null;

        try {
            JacksonUtil.MAPPER.writeValue(w, objectToSerialize);

            // Mirror of toJSON: anything that does not serialize to a JSON array ends in the catch
            // and null.
            serializedObject = new JSONArray(w.toString());

        } catch (Exception e) {
            LOGGER.error("Could not serialize the following object to a JSONObject: " + objectToSerialize.toString(), e);
            return null;
        }

        return serializedObject;
    }
    
    public static ObjectMapper getDefaultMapper() {
        return MAPPER;
    }
    
    public static ObjectMapper getNewMapper() {
        // copy() yields an independent mapper with the same configuration, so changes made to it
        // do not reach MAPPER.
        return MAPPER.copy();
    }
    
    public static ObjectMapper getNewDateMapper(DateFormat dateFormat) {
        ObjectMapper dateMapper = JacksonUtil.getNewMapper();
        dateMapper.setDateFormat(dateFormat);
        return dateMapper;
    }
    
    public static void write(final JsonNode json, final Writer writer) throws JsonGenerationException, JsonMappingException, IOException {

        MAPPER.writeValue(writer, json);
        
    }
    
    public static JsonNode parseJson(String jsonString) throws JsonProcessingException, IOException {
        return MAPPER.readTree(jsonString);
    }

    public static <T extends AbstractExchangeObject> List<T> parseJsonArray(Class<T> clazz, String jsonString) throws JsonParseException, JsonMappingException, IOException {
        // Builds the List<clazz> type at runtime. Because ACCEPT_SINGLE_VALUE_AS_ARRAY is on, a
        // single JSON object yields a one-element list.
        return MAPPER.readValue(jsonString, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
    }
    
    public static JsonNode parseJson(JSONObject json) throws JsonProcessingException, IOException {
        return MAPPER.readTree(json.toString());
    }
    
    public static JsonNode parseJson(JSONArray json) throws JsonProcessingException, IOException {
        return MAPPER.readTree(json.toString());
    }
    
    public static JSONObject toObject(JsonNode node) throws JSONException {
        // Text round trip: throws JSONException when the node is not an object, just as toArray
        // does for non-arrays.
        return new JSONObject(node.toString());
    }
    
    public static JSONArray toArray(JsonNode node) throws JSONException {
        return new JSONArray(node.toString());
    }
    
    public static JsonNode toJson(Map<String, Object> values) {
        return MAPPER.valueToTree(values);
    }
    
    public static boolean containsValue(JsonNode node, String value){
    	// Looks only at direct children, not deeper levels; for an object node the iterator yields
    	// field values, not names. A non-container node always gives false.
    	if(node.isContainerNode()){
    		Iterator<JsonNode> nodeIterator = node.iterator();
    		while(nodeIterator.hasNext()){
    			if(nodeIterator.next().asText().equals(value)){
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    public static String toPrettyJsonString(Object data) {
		ObjectMapper newMapper = getNewMapper();
		// Indentation is enabled on a copy so the shared mapper keeps compact output;
		// serialization errors are rethrown unchecked.
		newMapper.enable(SerializationFeature.INDENT_OUTPUT);
		try {
			return newMapper.writeValueAsString(data);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}
}
