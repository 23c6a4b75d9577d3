/*
 * Static helpers around org.json objects and arrays. They parse leniently, handing back null,
 * empty containers or the raw string where the text is not valid JSON. They also convert arrays to
 * typed lists and sets, resolve slash-separated paths, sort arrays of objects by keys and merge
 * objects. Path lookup alternates between the object and array overloads of
 * getObjectFromJsonByPath: each takes one step from splitPath and recurses on the rest. Several
 * string entry points run StringUtil.unescapeXml before parsing. No state is kept, and conversion
 * to maps goes through the shared mapper in JacksonUtil.
 */
package com.zenvolor.util.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.zenvolor.util.comparing.AlphanumericComparator;
import com.zenvolor.util.formatting.StringUtil;
import com.zenvolor.util.tuple.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	
	/**
	 * Turns both a null object and a null result from JSONObject.getNames into an empty array, so
	 * callers such as getNamesWithPrefix can loop without null checks.
	 */
	public static String[] getNames(final JSONObject object) {
        if (object == null) {
            return new String[0];
        }
        String[] ret = JSONObject.getNames(object);
        if(ret == null){
        	return new String[0];
        } else {
        	return ret;
        }
    }
	
	 public static List<String> getNamesWithPrefix(final JSONObject object, final String prefixWithoutUnderscore) {
		 List<String> l = new ArrayList<String>();
		 for (String s : getNames(object)) {
			 // The charAt below cannot run past the end: startsWith guarantees s is at least as
			 // long as the prefix, and the equal-length case is tested first.
			 if (s.startsWith(prefixWithoutUnderscore)) {
				 // If the matched String matches exactly or just cut off after
				 // an underscore, take it.
				 // In other words, some_prefix matches some_prefix_1 and some_prefix, 
				 // but not some_prefixes!
				 if (s.length() == prefixWithoutUnderscore.length() 
						 || s.charAt(prefixWithoutUnderscore.length()) == '_') {
					 l.add(s);
				 }
			 }
		 }
		 return l;
	 }
	 
	 /**
	  * The cheap shape check runs on the untrimmed text, so leading or trailing whitespace gives
	  * null without parsing; a parse error also gives null.
	  */
	 public static JSONObject parseObject(String jsonObject) {
		 if(isJSONObject(jsonObject)){
			 try {
				 return new JSONObject(jsonObject);
			 } catch (JSONException e) {
				 // seems not to be a JSON String
			 }
		 }
		 return null;
	 }
	 
	 /**
	  * Same contract as parseObject but for text wrapped in square brackets.
	  */
	 public static JSONArray parseArray(String jsonArray) {
		 if (isJSONArray(jsonArray)){
			 try {
				 return new JSONArray(jsonArray);
			 } catch (JSONException e){
				 // seems not to be a JSON String
			 }
		 }
		 return null;
	 }
	 
	 /**
	  * Example: on {"a":[{"b":1}]} the path "/a/[0]/b" splits to "a" and "[0]/b", finds the array,
	  * and the array overload resolves "[0]", then "b", returning 1. A missing key anywhere yields
	  * null, and "/" alone returns the object itself.
	  */
	 public static Object getObjectFromJsonByPath(JSONObject jsonObject, String path) throws JSONException {
		 if (path == null || path.trim().equals("") || jsonObject == null) return null;
		 if (path.trim().equals("/")) return jsonObject;
		 
		 path = path.trim();
		 
		 // Get the next step of the trace, cut until slash and the remaining trace:
		 Pair<String, String> stepAndRemainingTrace = splitPath(path);
		 
		 // opt gives null for an absent key, so a missing step ends the lookup with null instead
		 // of an exception.
		 Object stepObject = jsonObject.opt(stepAndRemainingTrace.getLeft());
		 
		 if (stepObject == null) {
			 return null;
		 } if (stepAndRemainingTrace.getRight() == null) {
			 return stepObject;
		 } else if (stepObject instanceof JSONObject){
			 return getObjectFromJsonByPath((JSONObject) stepObject, stepAndRemainingTrace.getRight());
		 } else if (stepObject instanceof JSONArray) {
			 return getObjectFromJsonByPath((JSONArray) stepObject, stepAndRemainingTrace.getRight());
		 } else {
			 // A scalar reached while path steps remain cannot be descended into, so this is
			 // reported as a JSONException naming the step.
			 throw new JSONException("Invalid type of property '" + stepAndRemainingTrace.getLeft() + 
					 "' (" + stepObject.getClass().getName() + "): " + stepObject.toString());
		 }
		 
	 }
	 
	 /**
	  * Resolves a path on a JSON array; the first step must be an index in brackets, e.g. "[0]".
	  */
	 public static Object getObjectFromJsonByPath(JSONArray jsonArray, String path) throws JSONException {
		 
		 if (path == null || path.trim().equals("") || jsonArray == null) return null;
		 
		 path = path.trim();
		 
		 // Get the next step of the trace, cut until slash and the remaining trace:
		 Pair<String, String> stepAndRemainingTrace = splitPath(path);
		 
		 // A bare "0" without brackets is rejected with IllegalArgumentException, not
		 // JSONException, so callers catching only JSONException will not see it.
		 if (!stepAndRemainingTrace.getLeft().startsWith("[") 
				 || !stepAndRemainingTrace.getLeft().endsWith("]")) {
			 throw new IllegalArgumentException("Wrong syntax for array index: " + stepAndRemainingTrace.getLeft());
		 }

		 String arrayIndexString = stepAndRemainingTrace.getLeft().substring(
				 1, stepAndRemainingTrace.getLeft().length() - 1);
		 // Non-numeric content such as "[x]" throws NumberFormatException here; an index outside
		 // the array reaches opt and results in null.
		 int arrayIndex = Integer.parseInt(arrayIndexString);
		 
		 Object stepObject = jsonArray.opt(arrayIndex);

		 if (stepObject == null) {
			 return null;
		 } if (stepAndRemainingTrace.getRight() == null) {
			 return stepObject;
		 } else if (stepObject instanceof JSONObject){
			 return getObjectFromJsonByPath((JSONObject) stepObject, stepAndRemainingTrace.getRight());
		 } else if (stepObject instanceof JSONArray) {
			 return getObjectFromJsonByPath((JSONArray) stepObject, stepAndRemainingTrace.getRight());
		 } else {
			 throw new JSONException("Invalid type of array item '" + arrayIndex + 
					 "' (" + stepObject.getClass().getName() + "): " + stepObject.toString());
		 }
	 }

	/**
	 * Returns true for a null object, a missing key or a JSON null, and also for the string values
	 * "", "null" and "undefined"; any other value, numbers and booleans included, gives false.
	 */
	public static boolean isValueUndefinedOrNull(JSONObject object, String key) {
		if (object != null && !object.isNull(key)) {
			Object attr = object.opt(key);
			
			if (attr instanceof String && 
					(attr.equals("") || attr.equals("null") || attr.equals("undefined"))) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
	
	public static List<String> getStringListFromJsonParameter( 
	        final JSONObject jsonObject, final String parameterName) throws JSONException {
	    
		// The parameter may hold a real array or a string form of one; the elements are then read
		// by index and converted.
		JSONArray jsonArray = getJsonArrayFromParameter(jsonObject, parameterName);
	    
	    return getStringListFromJsonArray(jsonArray);
	}
	
	public static List<Long> getLongListFromJsonParameter( 
	        final JSONObject jsonObject, final String parameterName) throws JSONException {
	    
		JSONArray jsonArray = getJsonArrayFromParameter(jsonObject, parameterName);
	    
	    return getLongListFromJsonArray(jsonArray);
	}
	
	/**
	 * 
	 * Returns the JSONArray represented by the value. The string can be a String representing a
	 * JSONArray, a single String (which is returned as array containing one String) or an empty
	 * array, if the string is null or empty.
	 */
	public static JSONArray getJsonArrayFromString(String value) {
		if (StringUtil.isNullOrWhitespace(value)) return new JSONArray();
		
		// Unescaping happens before parsing, so "[&quot;a&quot;]" becomes ["a"]. Text that still
		// fails to parse, such as abc, is wrapped as the one-element array ["abc"] using the
		// trimmed, unescaped text.
		final String myValue = StringUtil.unescapeXml(value.trim());
        
		try {
			return new JSONArray(myValue);
		} catch (JSONException e) {
			JSONArray a = new JSONArray();
			a.put(myValue);
			return a;
		}
	}
	
	public static JSONArray getJsonArrayFromCollection(Collection collection) {
		JSONArray a = new JSONArray();
		
		// Elements are put as they are, in the collection's iteration order.
		for (Object o : collection) {
			a.put(o);
		}
		
		return a;
	}
	
	public static JSONArray getJsonArrayFromList(List list) {
		return getJsonArrayFromCollection(list);
	}
	
	/**
	 *  Returns the JSONObject represented by the value, or an empty object if the string is null
	 *  or cannot be parsed.
	 */
	public static JSONObject getJsonObjectFromString(String value) {
        if (value != null) {
        	// Only trimming happens here; unlike getJsonArrayFromString there is no XML
        	// unescaping, so escaped text ends in the empty-object fallback.
        	final String myValue = value.trim();
            try {
                return new JSONObject(myValue);
            } catch (JSONException e) {
            	return new JSONObject();
            }
        } else {
        	return new JSONObject();
        }
	}
	
	public static JSONArray getJsonArrayFromParameter(
		        final JSONObject jsonObject, final String parameterName) {
		if (jsonObject == null) {
			return new JSONArray();
		}
		
	    // An actual array value is returned as the same instance, so changes to it also show in
	    // jsonObject. Any other value is read as a string and handed to getJsonArrayFromString,
	    // which may wrap it as a one-element array.
	    if (jsonObject.optJSONArray(parameterName) != null) {
	        return jsonObject.optJSONArray(parameterName);
	    } else if (jsonObject.optString(parameterName) != null) {
		    return getJsonArrayFromString(jsonObject.optString(parameterName));
	    } else {
	    	return new JSONArray();
	    }
	}

	/**
	 * An object element is returned directly. A non-blank string element is parsed, giving an
	 * empty object if parsing fails. Any other element, or an index with no element, gives null.
	 */
	public static JSONObject getJsonObjectAtIndex(JSONArray array, int index) throws JSONException {
		if (array == null) {
			return null;
		}
		
		if(array.optJSONObject(index) != null) {
	        return array.optJSONObject(index);
		} else if (array.opt(index) instanceof String 
				&& StringUtil.isNonWhitespace(array.getString(index))){
			return getJsonObjectFromString(array.getString(index));
		} else {
			return null;
		}
	}
	
	public static List<String> getStringListFromJsonArray(final JSONArray jsonArray) throws JSONException {
		
		// The empty list returned for null is immutable, so callers must not add to it.
		if (jsonArray == null) {
			return Collections.emptyList();
		} else {
		
		    List<String> list = new ArrayList<String>(jsonArray.length());
	        for (int i = 0; i < jsonArray.length(); i++) {
	            list.add(jsonArray.getString(i));
	        }
	        return list;
		}
	}
	
	public static Set<String> getStringSetFromJsonArray(final JSONArray jsonArray) throws JSONException {
		
		if (jsonArray == null) {
			return Collections.emptySet();
		} else {
		
		    // Duplicate strings collapse and the array order is not kept.
		    Set<String> set = new HashSet<String>(jsonArray.length());
	        for (int i = 0; i < jsonArray.length(); i++) {
	        	set.add(jsonArray.getString(i));
	        }
	        return set;
		}
	}
	
	public static List<JSONObject> getJSONObjectListFromJsonArray(final JSONArray jsonArray) throws JSONException {
		if (jsonArray == null) {
			return Collections.emptyList();
		} else {
			List<JSONObject> list = new ArrayList<JSONObject>(jsonArray.length());
			for (int i = 0; i < jsonArray.length(); i++) {
				// getJSONObject throws JSONException on the first element that is not an object,
				// so one bad element fails the whole conversion.
				list.add(jsonArray.getJSONObject(i));
			}
			return list;
		}
	}
	
	public static List<Long> getLongListFromJsonArray(final JSONArray jsonArray) throws JSONException {
		
		if (jsonArray == null) {
			return Collections.emptyList();
		} else {
		
		    List<Long> list = new ArrayList<Long>(jsonArray.length());
	        for (int i = 0; i < jsonArray.length(); i++) {
	            // Each element goes through getLong, so an element that cannot be read as a number
	            // throws JSONException.
	            list.add(jsonArray.getLong(i));
	        }
	        return list;
		}
	}
	
	public static JSONObject getJsonObjectFromJson(JSONObject json, String key) throws JSONException {
		if (json == null) {
			return new JSONObject();
		}
		
		// A missing key falls back to "{}", and XML-escaped text is unescaped before parsing, so a
		// stored string like "{&quot;a&quot;:1}" becomes the object {"a":1}; unparsable text gives
		// an empty object.
		String value = StringUtil.unescapeXml(json.optString(key, "{}"));
		
		try {
			return new JSONObject(value);
		} catch(JSONException e) {
			return new JSONObject();
		}
	}
	
	/**
	 * Appends in index order and mutates arrayToAddTo; arrayToAdd is left unchanged.
	 */
	public static void jsonArrayAddAll(JSONArray arrayToAddTo, JSONArray arrayToAdd) throws JSONException {
		for (int i = 0; i < arrayToAdd.length(); i++) {
			arrayToAddTo.put(arrayToAdd.get(i));
		}
	}
	
	public static void jsonArrayAddAll(JSONArray arrayToAddTo, Collection<? extends Object> collectionToAdd) throws JSONException {
		for (Object item : collectionToAdd) {
			arrayToAddTo.put(item);
		}
	}
	
	public static JSONObject getJsonObjectFromJson(JSONArray json, int index) throws JSONException {
		if (json == null) {
			return new JSONObject();
		}
		
		// Works like the key-based overload: a missing index falls back to "{}", and unparsable
		// text gives an empty object.
		String value = StringUtil.unescapeXml(json.optString(index, "{}"));
		
		try {
			return new JSONObject(value);
		} catch(JSONException e) {
			return new JSONObject();
		}
	}
	 
	/**
	 * Splits only at the first slash. A leading slash produces an empty first part, so it is
	 * stripped and the split is repeated. Example: "/a/b" gives ["", "a/b"], then ["a", "b"]; "a"
	 * gives ("a", null), and the null right part tells callers this is the last step.
	 */
	private static Pair<String, String> splitPath(String path) {
		String[] array = path.split("/", 2);
		 if (array[0] == null || array[0].equals("")) { // root node
			 array = path.substring(1).split("/", 2);
		 }
		 if (array.length == 2) {
			 return Pair.of(array[0], array[1]);
		 } else if (array.length == 1) {
			 return Pair.of(array[0], null);
		 } else {
			 throw new RuntimeException("Invalid length of split array for trace '" + path +
					 "':" + array.length);
		 }
	}

	public static Collection<JSONObject> getJsonObjectsFromJsonArrayThatHaveKeyValuePair(JSONArray array,
			String key, String value) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		// Elements that are not objects, lack the key or cannot be read as strings throw inside
		// the try and are skipped; matches keep their array order.
		for(int i = 0; i < array.length(); i++) {
			try {
				JSONObject item = array.getJSONObject(i);
				if(value.equals(item.getString(key))) {
					l.add(item);
				}
			} catch (Exception e) {
				// do not add anything
			}
		}
		
		return l;
	}
	
	public static JSONArray getSortedByKeys(JSONArray array, final String... keys) throws JSONException {
		// Every element must be an object or getJSONObjectListFromJsonArray throws. The result is
		// a new array holding the same JSONObject instances.
		List<JSONObject> list = JSONUtil.getJSONObjectListFromJsonArray(array);
		
		// compares the specified keys in order; the first non-zero result decides
		Comparator<JSONObject> comp = new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				AlphanumericComparator<String> tempComp = new AlphanumericComparator<String>(false, false, false);
				for(String key : keys) {
					// optString gives "" for a missing key, so objects lacking a key are compared
					// as if they held an empty string there.
					String key1 = o1.optString(key);
					String key2 = o2.optString(key);
					int res = tempComp.compare(key1, key2);
					if(res != 0) {
						return res;
					}
				}
				return 0;
			}
		};
		// Collections.sort is stable, so objects equal on all keys keep their original relative
		// order.
		Collections.sort(list, comp);
		return JSONUtil.getJsonArrayFromList(list);
	}
	
	public static JSONArray getJsonArrayFromComplexRequestParameter(final String paramContent) {
		final String unescaped = StringUtil.unescapeXml(paramContent);
		// Text that is not an array comes back as a one-element array holding the string, not as a
		// parsed object.
		JSONArray jArray = JSONUtil.getJsonArrayFromString(unescaped);
		if(jArray == null) {
			jArray = new JSONArray();
			final JSONObject jObject = JSONUtil.parseObject(unescaped);
			if(jObject != null) {
				jArray.put(jObject);
			}
		}
		return jArray;
	}
	
	public static Map<String, Object> getMapFromJsonObject(JSONObject obj) throws JsonParseException, 
		JsonMappingException, IOException {

		// Round-trips through the JSON text form, so nested objects and arrays come back as
		// Jackson's default untyped maps and lists rather than org.json types.
		return JacksonUtil.getDefaultMapper().readValue(obj.toString(), 
				new TypeReference<HashMap<String, Object>>() {});
	}
	
	public static JSONObject getParametersAndVerifyAttributes(Object params, 
			String ... containedAttributes) {
		// Returns the same instance cast, only when it is a JSONObject having every listed key.
		// has() counts keys whose value is JSON null; with no names given, only the type is
		// checked.
		if(!(params instanceof JSONObject)) {
			return null;
		}
		
		JSONObject p = (JSONObject)params;
		
		for(String name : containedAttributes) {
			if(!p.has(name)) {
				return null;
			}
		}
		return p;
	}
	
	public static void putStringOrBooleanValue(JSONObject json, String key, String value) throws JSONException {
		// A null json or a blank key is ignored silently.
		if (json == null || StringUtil.isNullOrWhitespace(key)) return;
		
		// TODO Still hacky: Get the object type instead comparing the content
		if (value.equals("true") || value.equals("false")) {
			// Put as boolean:
			json.put(key, Boolean.parseBoolean(value));
		} else {
			json.put(key, value);
		}
	}
	
	public static boolean isNullOrEmpty(JSONObject objectToTest) {
		return objectToTest == null || objectToTest.length() == 0;
	}
	
	public static boolean isNullOrEmpty(JSONArray arrayToTest) {
		return arrayToTest == null || arrayToTest.length() == 0;
	}

	public static JSONObject concatJsonObjectsWithoutArrays(JSONObject toAppendTo, JSONObject toAppend, String collisionPrefix) throws JSONException {
		// When one side is empty, the other input itself is returned rather than a copy; otherwise
		// toAppendTo is mutated in place and returned.
		if (isNullOrEmpty(toAppendTo) && isNullOrEmpty(toAppend)) {
			return new JSONObject();
		} else if (isNullOrEmpty(toAppendTo)) {
			return toAppend;
		} else if (isNullOrEmpty(toAppend)) {
			return toAppendTo;
		}

		Iterator<String> iterator = toAppend.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (toAppendTo.has(key)) { // Collision
				// On a key collision both values are read with getString, so the merge always
				// produces string values.
				String oldValue = toAppendTo.getString(key);
				String newValue = toAppend.getString(key);
				// This is a substring test: old "abc" already contains new "b", so nothing is
				// added.
				if (oldValue.contains(newValue)) {
					// Value is already contained, skip it
					continue;
				} else if (oldValue.startsWith(collisionPrefix)) {
					if (newValue.startsWith(collisionPrefix)) {
						// With prefix "P", old "P: x" and new "P: y" merge to "P: x, y";
						// mergedPart keeps only the text between the first and second colon.
						toAppendTo.put(key, oldValue + ", " + mergedPart(newValue));
					} else {
						toAppendTo.put(key, oldValue + ", " + newValue);
					}
				} else {
					// Example with prefix "P": old "x" and new "y" give "P: x, y", so the merged
					// value then starts with the prefix and later collisions append to it.
					if (newValue.startsWith(collisionPrefix)) {
						toAppendTo.put(key, collisionPrefix + ": " + oldValue + ", " + mergedPart(newValue));
					} else {
						toAppendTo.put(key, collisionPrefix + ": " + oldValue + ", " + newValue);
					}
				}
			} else { // No collision
				toAppendTo.put(key, toAppend.get(key));
			}
		}
		return toAppendTo;
	}
	
	private static String mergedPart(String value) {
		// Splits on every colon and keeps only the second piece, so "P: a:b" yields "a"; a value
		// without a colon is returned trimmed whole.
		String[] parts = value.split(":");
		return parts.length > 1 ? parts[1].trim() : value.trim();
	}

	public static boolean isJSONArray(String jsonArray) {
		// Only the first and last characters are checked, without trimming, so this is a shape
		// test and not validation.
		return jsonArray != null && jsonArray.startsWith("[") && jsonArray.endsWith("]");
	}
	
	public static boolean isJSONObject(String jsonObject) {
		return jsonObject != null && jsonObject.startsWith("{") && jsonObject.endsWith("}");
	}

	public static Object getJsonEntityFromString(String jsonAsString) {
        Object value;
        // The shape test runs on the untrimmed text, then parsing uses the trimmed, unescaped
        // text. A parse failure returns the input string unchanged, so the result is a JSONObject,
        // a JSONArray or the original string.
        if (JSONUtil.isJSONObject(jsonAsString)) {
            try {
                value = new JSONObject(StringUtil.unescapeXml(jsonAsString.trim()));
            } catch (JSONException e) {
                value = jsonAsString;
            }
        } else if (JSONUtil.isJSONArray(jsonAsString)) {
            try {
                value = new JSONArray(StringUtil.unescapeXml(jsonAsString.trim()));
            } catch (JSONException e) {
                value = jsonAsString;
            }
        } else {
            value = jsonAsString;
        }
        return value;
	}
}
