/*
 * Maps table section, row and cell element names to constants whose toString is the lowercase
 * element name; TableWriter calls knows before getTagByName and switches on the result.
 */
package com.zenretor.document.docx.enums;

import java.util.Arrays;
import java.util.Optional;

public enum TableTag {
	HEAD("thead"),
	HEAD_DATA("th"),
	ROW("tr"),
	BODY("tbody"),
	BODY_DATA("td");

	private final String htmlTag;

	TableTag(String htmlTag) {
		this.htmlTag = htmlTag;
	}

	/**
	 * Returns null for null or unknown names, which is why every TableWriter switch is guarded by
	 * knows.
	 */
	public static TableTag getTagByName(String htmlTagName) {
		if (htmlTagName != null) {
			Optional<TableTag> first = Arrays.stream(TableTag.class.getEnumConstants()).filter(tag -> tag.toString().equals(htmlTagName.toLowerCase())).findFirst();
			if (first.isPresent()) return first.get();
		}
		return null;
	}

	public static boolean knows(String htmlTagName) {
		return htmlTagName != null && !htmlTagName.isEmpty() && Arrays.stream(TableTag.class.getEnumConstants()).anyMatch(tableTag -> tableTag.toString().equals(htmlTagName.toLowerCase()));
	}

	@Override
	public String toString() {
		return htmlTag;
	}
}
