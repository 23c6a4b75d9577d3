/*
 * Maps list element names, including items, terms and descriptions, to constants whose toString is
 * the lowercase element name; lookups lowercase the input first, so "LI" resolves to LIST_ITEM.
 */
package com.zenretor.document.docx.enums;

import java.util.Arrays;
import java.util.Optional;

public enum ListTag {
	UNORDERED_LIST("ul"),
	LIST_ITEM("li"),
	ORDERED_LIST("ol"),
	DEFINITION_LIST("dl"),
	DEFINITION_LIST_TERM("dt"),
	DEFINITION_LIST_DESCRIPTION("dd");

	private final String htmlTag;

	ListTag(String htmlTag) {
		this.htmlTag = htmlTag;
	}

	/**
	 * Unlike DocumentTag, a null or unknown name yields null rather than an exception, so a caller
	 * must handle null.
	 */
	public static ListTag getTagByName(String htmlTagName) {
		if (htmlTagName != null) {
			Optional<ListTag> first = Arrays.stream(ListTag.class.getEnumConstants()).filter(tag -> tag.toString().equals(htmlTagName.toLowerCase())).findFirst();
			if (first.isPresent()) return first.get();
		}
		return null;
	}

	public static boolean knows(String htmlTagName) {
		return htmlTagName != null && !htmlTagName.isEmpty() && Arrays.stream(ListTag.class.getEnumConstants()).anyMatch(styling -> styling.toString().equals(htmlTagName.toLowerCase()));
	}

	@Override
	public String toString() {
		return htmlTag;
	}

}
