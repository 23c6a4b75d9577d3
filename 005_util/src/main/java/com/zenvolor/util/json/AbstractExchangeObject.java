/*
 * Gives JSON exchange objects a shared Jackson round trip. Static factories read an instance of a
 * given class from a JsonNode, org.json object, string, byte array or map. Instance methods write
 * the object back out as a tree, string, bytes or map. Every conversion goes through the mapper
 * returned by JacksonUtil.getDefaultMapper(). The text from toString also defines identity: equals
 * and hashCode compare and hash it, and clone parses it back into a new instance, so all three
 * rely on equal content serializing to identical text.
 */
package com.zenvolor.util.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbstractExchangeObject implements ExchangableJsonObject, Cloneable {

	/*
	 * Static methods to deserialize objects from JSON input
	 */

	public static <X extends ExchangableJsonObject> X fromJson(Class<X> clazz, JsonNode json) throws JsonProcessingException {
		return getMapper().treeToValue(json, clazz);
	}

	public static <X extends ExchangableJsonObject> X fromJson(Class<X> clazz, JSONObject json) throws JsonProcessingException, IOException {
		// Converts the org.json object to its text form and parses it through the string overload.
		return fromJson(clazz, json.toString());
	}

	public static <X extends ExchangableJsonObject> X fromJson(Class<X> clazz, String json) throws JsonProcessingException, IOException {
		return getMapper().readValue(json, clazz);
	}

	public static <X extends ExchangableJsonObject> X fromJsonString(Class<X> clazz, String jsonString) throws JsonProcessingException, IOException {
		return getMapper().readValue(jsonString, clazz);
	}

	public static <X extends ExchangableJsonObject> X fromBytes(Class<X> clazz, byte[] bytes) throws JsonProcessingException, IOException {
		return getMapper().readValue(bytes, clazz);
	}

	/**
	 * convertValue maps keys to properties without producing text, and reports any mismatch as
	 * IllegalArgumentException.
	 */
	public static <X extends ExchangableJsonObject> X fromMap(Class<X> clazz, Map<String, ? extends Object> objectMap) throws IllegalArgumentException {
		return getMapper().convertValue(objectMap, clazz);
	}

	private static ObjectMapper getMapper() {
		return JacksonUtil.getDefaultMapper();
	}

	/*
	 * Methods to change the object into other formats (String, bytes, JsonNode, ...)
	 */

	public ObjectNode toJson() {
		return getMapper().valueToTree(this);
	}

	public String toString() throws RuntimeException {
		try {
			// A serialization failure is rethrown unchecked, so equals, hashCode and clone can
			// also throw RuntimeException.
			return getMapper().writeValueAsString(this);
		}
		catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	public String toString(Class<?> viewClass) throws RuntimeException {
		try {
			// Only properties that belong to the given Jackson view are written.
			return getMapper().writerWithView(viewClass).writeValueAsString(this);
		}
		catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] toBytes() throws JsonProcessingException {
		return getMapper().writeValueAsBytes(this);
	}

	public Map<String, Object> toMap() throws JsonParseException, JsonMappingException, IOException, RuntimeException {
		// Serializes to text and parses it back, so values come out as plain JSON types: nested
		// objects as maps and arrays as lists.
		return getMapper().readValue(this.toString(), new TypeReference<HashMap<String, Object>>() {});
	}

	public Object clone() throws CloneNotSupportedException {
		try {
			// The round trip through JSON text creates a new instance of the runtime class, and
			// only state that serializes carries over.
			return fromJson(this.getClass(), this.toString());	// this could be done via cloning the ObjectNode, too
		}
		catch (Exception e) {
			// Every failure surfaces as a RuntimeException, and this method never throws
			// CloneNotSupportedException.
			throw new RuntimeException("Could not clone by converting to String and parsing it", e);
		}
	}

	public boolean equals(Object obj) {
		// Accepts an obj of this class or a subclass of it, then compares the two JSON texts.
		if (obj != null && this.getClass().isAssignableFrom(obj.getClass())) {
			return this.toString().equals(obj.toString());
		}
		else {
			return false;
		}
	}

	public int hashCode() {
		// Hashes the same JSON text that equals compares, so equal objects share a hash code.
		return this.toString().hashCode();
	}

}
