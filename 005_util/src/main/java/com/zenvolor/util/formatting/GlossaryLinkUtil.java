package com.zenvolor.util.formatting;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlossaryLinkUtil {
	
	public static final String GLOSSARY_PROTOCOL = "/glossary/";		
	public static final String REVISION_PROTOCOL = "/itemrevision/";		
	
	public static final String GLOSSARY_PROTOCOL_OLD = "glossary://";
	public static final String GLOSSARY_SUFFIX_OLD = ";;";
	public static final String REGEXP_GLOSSARY_LINK_OLD = GLOSSARY_PROTOCOL_OLD + "(.*?)/([\\w\\W\\s]*?);;";
	public static final Pattern PATTERN_GLOSSARY_LINK_OLD = Pattern.compile(REGEXP_GLOSSARY_LINK_OLD);
	
	/**
	 * The ID may be empty and stops at the first non-word character, so "/glossary/ab_1-x" yields
	 * "ab_1".
	 */
	public static final String REGEXP_GLOSSARY_LINK = GLOSSARY_PROTOCOL + "([\\w]*)";
	public static final Pattern PATTERN_GLOSSARY_LINK = Pattern.compile(REGEXP_GLOSSARY_LINK);
	public static final String REGEXP_REVISION_LINK = REVISION_PROTOCOL + "([\\w]*)";
	public static final Pattern PATTERN_REVISION_LINK = Pattern.compile(REGEXP_REVISION_LINK);
	
	public static boolean containsGlossaryLink(String string) {
		return string != null && PATTERN_GLOSSARY_LINK.matcher(string).find();
	}

	public static String getFirstLinkedGlossaryItemId(String string) {
		if (string != null) {
			Matcher matcher = PATTERN_GLOSSARY_LINK.matcher(string);
			
			if(matcher.find()) {
				return matcher.group(1);
			}
		}
		return null;
	}
	
	public static String getFirstLinkedGlossaryItemRevisionId(String string) {
		if (string != null) {
			Matcher matcher = PATTERN_REVISION_LINK.matcher(string);
			
			if(matcher.find()) {
				return matcher.group(1);
			}
		}
		return null;
	}
	
	public static String getFirstLinkedGlossaryItemLink(String string) {
		if (string != null) {
			Matcher matcher = PATTERN_GLOSSARY_LINK.matcher(string);
			
			if(matcher.find()) {
				// group() returns the whole match, prefix included, not just the ID.
				return matcher.group();
			}
		}
		return null;
	}
	
	public static List<String> getAllLinkedGlossaryItemIds(String string) {
		// A new list is returned even for null input; IDs keep match order and duplicates are
		// kept.
		List<String> ids = new LinkedList<String>();
		if (string != null) {
			Matcher matcher = PATTERN_GLOSSARY_LINK.matcher(string);
			
			while(matcher.find()) {
				ids.add(matcher.group(1));
			}
		}
		return ids;
	}

	public static List<String> getAllLinkedGlossaryItemLinks(String string) {
		List<String> links = new LinkedList<String>();
		if (string != null) {
			Matcher matcher = PATTERN_GLOSSARY_LINK.matcher(string);
			
			while(matcher.find()) {
				links.add(matcher.group());
			}
		}
		return links;
	}

	public static String getGlossaryLinkFromItemId(String itemId) {
		if (itemId != null) {
			return GLOSSARY_PROTOCOL + itemId;
		}
		
		return null;
	}

	public static String addGlossaryPrefixIfMissing(String itemId) {
		
		// Any value already containing a link is returned unchanged; null passes the check and
		// comes back null.
		if (!containsGlossaryLink(itemId)) {
			return getGlossaryLinkFromItemId(itemId);
		}
		return itemId;
	}
	
	public static String getLabel(String string) {
		if (string != null) {
			Matcher matcher = PATTERN_GLOSSARY_LINK_OLD.matcher(string);
			
			if(matcher.find()) {
				// Only the old link format carries a label, in its second capturing group.
				return matcher.group(2);
			}
		}
		return null;
	}
	
	public static String migrateOldGlossaryLinkToNewOne(String oldGlossaryLink) {
		Matcher matcher = PATTERN_GLOSSARY_LINK_OLD.matcher(oldGlossaryLink);
		StringBuilder newGlossaryLink = new StringBuilder(oldGlossaryLink);
		
		if(matcher.find()) {
			// On a match the result holds only the new prefix and the ID, dropping the label and
			// surrounding text; otherwise the input is returned as is.
			newGlossaryLink = new StringBuilder();
			newGlossaryLink.append(GLOSSARY_PROTOCOL);
			newGlossaryLink.append(matcher.group(1));
		}
		return newGlossaryLink.toString();
	}

	public static String stripPrefix(String gitemId) {

		if (containsGlossaryLink(gitemId)) {
			// Only the first ID is kept, so surrounding text and later links are dropped.
			return GlossaryLinkUtil.getFirstLinkedGlossaryItemId(gitemId);
		}
		else {
			return gitemId;
		}
	}

	public static String replaceIdWithMapping(String gitemId, Map<String, String> glossaryItemsOldIdToNewIdMapping, boolean addPrefix) {
		String result = gitemId;
		// The map is tried with the value as given, then with its prefix stripped, and a hit on
		// the stripped ID wins: "/glossary/a1" with {a1→b2} gives "b2". If neither lookup hits,
		// the original value is kept.
		if(glossaryItemsOldIdToNewIdMapping.containsKey(gitemId)) {
			result = glossaryItemsOldIdToNewIdMapping.get(gitemId);
		}
		
		gitemId = GlossaryLinkUtil.stripPrefix(gitemId);
		if(glossaryItemsOldIdToNewIdMapping.containsKey(gitemId)) {
			result = glossaryItemsOldIdToNewIdMapping.get(gitemId);
		}
		
		if (addPrefix) {
			// A result already holding a link is left alone, so the prefix is never doubled.
			result = GlossaryLinkUtil.addGlossaryPrefixIfMissing(result);
		}
		
		return result;
	}
}
