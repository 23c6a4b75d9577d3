package com.zenvolor.util;

import com.zenvolor.util.formatting.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaDataUtil {

	public static final String CUSTOM_ATTRIBUTES_ID_PREFIX = "meta-";
	public static final int CUSTOM_ATTRIBUTES_ID_LENGTH = 32;

	/**
	 * @param name
	 * @return sanitized id that is ensured to start with {@link #CUSTOM_ATTRIBUTES_ID_PREFIX}
	 *         and not longer than {@link #CUSTOM_ATTRIBUTES_ID_LENGTH} chars
	 */
	public static String formatId(String name) {
		// Null is handled like an empty name and so gets a generated id.
		if (name == null) name = "";

		// take out prefix if there is one
		if (startsWithPrefix(name)) {
			// Removes only one prefix, so "meta-meta-x" keeps the inner "meta".
			name = name.substring(CUSTOM_ATTRIBUTES_ID_PREFIX.length(), name.length());
		}

		// make it lower case and remove any non alphanumeric signs
		String cleanId = name.toLowerCase().replaceAll("[^0-9a-z]", "");
		
		// An input like "äö" leaves nothing alphanumeric, so an id is built from the character
		// codes instead.
		if (cleanId.trim().length() == 0) { // if name only contained chars we clean out for example
			cleanId = generateCharValueId(name);
		}
        // make sure we start with the prefix but only once ;)
        cleanId = CUSTOM_ATTRIBUTES_ID_PREFIX + cleanId;

		// limit length
		if (cleanId.length() > CUSTOM_ATTRIBUTES_ID_LENGTH) {
			// The result is capped at 32 characters, prefix included.
			cleanId = StringUtil.truncateUTF8String(cleanId, CUSTOM_ATTRIBUTES_ID_LENGTH);
		}
		
		return cleanId;
	}

	private static String generateCharValueId(String rawId) {
		StringBuilder sb = new StringBuilder("prop");
		
		// Input of 0 or 1 characters is replaced by a random UUID, so such ids are not stable
		// between calls.
		if (rawId.length() < 2) rawId = UUID.generate();
		
		for (char character : rawId.toCharArray()) {
			// Adds decimal codes, e.g. "#!" gives "prop3533"; the loop stops at 32 or more
			// characters, so the length may go past 32 before formatId truncates it.
			sb.append((int) character);
			if (sb.length() >= CUSTOM_ATTRIBUTES_ID_LENGTH) {
				break;
			}
		}
		return sb.toString();
	}

	public static String formatId(String rawId, boolean doFormat) {
		return ((doFormat) ? formatId(rawId) : rawId);
	}

	public static boolean startsWithPrefix(String id) {
		return id.startsWith(CUSTOM_ATTRIBUTES_ID_PREFIX);
	}

	public static HashMap<String, String> createIdMap(List<String> ids) {
		HashMap<String, String> replacements = new HashMap<String, String>();
		int prefixLength = CUSTOM_ATTRIBUTES_ID_PREFIX.length();
		for (String id : ids) {
			String prefixed, noPrefix;
			if (startsWithPrefix(id)) {
				prefixed = id;
				noPrefix = id.substring(prefixLength, id.length());
			} else {
				noPrefix = id;
				prefixed = formatId(id);
			}
			// Keys and values are quoted so that only whole JSON string values are swapped later.
			replacements.put("\"" + noPrefix + "\"" , "\"" + prefixed + "\"");
		}
		return replacements;
	}

	public static Pattern createPattern(HashMap<String, String> replacements) {
		// Keys go into the pattern as literals; an empty map gives a pattern that never matches.
		String keys = StringUtils.join(replacements.keySet().stream().map(Pattern::quote).iterator(), "|");
		return Pattern.compile("(" + (keys.isEmpty() ? "(?!)" : keys) + ")");
	}

	public static String replaceCustomAttributeIds(String stringWithCAIds, Pattern pattern,
			HashMap<String, String> replacements) {
		Matcher matcher = pattern.matcher(stringWithCAIds);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			// A match has to be a key in the map; otherwise the replacement is null. Any '$' or
			// '\' in a replacement is read as replacement syntax.
			matcher.appendReplacement(buffer, replacements.get(matcher.group(1)));
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	/**
	 * Returns true if the enum properties title, id and value are all disjoint. Returns false if not
	 * or the args are corrupted as well!
	 * 
	 * True means that all values can be disjointly identified just by using one of the enum
	 * properties title, id and value. (in other words there are no collisions)
	 * 
	 * @param items
	 * @return true if all items use disjoint sets of title, id and value
	 */
	public static boolean areEnumItemsDisjoint(JSONArray items) {
		HashSet<String> ids = new HashSet<String>(), values = new HashSet<String>(), titles = new HashSet<String>();
		boolean invalid = false;
		try {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				// A duplicate in any one field, compared case-insensitively, makes the items not
				// disjoint. A missing key or non-object item throws and gives false.
				invalid |= valueExists(ids, item, "id");
				invalid |= valueExists(values, item, "title");
				invalid |= valueExists(titles, item, "value");
				if (invalid) return false;
			}
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
	
	/**
	 * Returns true if the value of the given key already exists in the seen set (case insensitive); otherwise it's added.
	 * @param seen
	 * @param container
	 * @param key
	 * @return Whether value is coming up again
	 * @throws JSONException
	 */
	private static boolean valueExists(HashSet<String> seen, JSONObject container, String key) throws JSONException {
		// Set.add returns false for a duplicate, so the negation reports an earlier occurrence.
		return !seen.add(container.getString(key).toLowerCase());
	}
	
}
