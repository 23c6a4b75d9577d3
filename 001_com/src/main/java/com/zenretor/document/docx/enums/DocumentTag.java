/*
 * Maps the HTML element names the converter handles to constants whose toString is that element
 * name, so lookups compare against it. Input is lowercased before comparing, so "STRONG" and
 * "strong" both resolve to BOLD, while the stored names are already lowercase. knows is the check
 * that does not throw, and TextWriter calls it before getTagByName.
 */
package com.zenretor.document.docx.enums;

import com.zenretor.document.docx.DocxTransformer;

import java.util.Arrays;
import java.util.Optional;

public enum DocumentTag {

	BOLD("strong"),
	ITALIC("em"),
	STRIKETHROUGH("del"),
	CODE("code"),
	PRE_FORMATTED("pre"),
	PARAGRAPH("p"),
	BREAK("br"),
	HORIZONTAL_BREAK("hr"),
	HEADING_1("h1"),
	HEADING_2("h2"),
	HEADING_3("h3"),
	HEADING_4("h4"),
	HEADING_5("h5"),
	HEADING_6("h6"),
	BLOCK_QUOTE("blockquote"),
	UNORDERED_LIST("ul"),
	ORDERED_LIST("ol"),
	DEFINITION_LIST("dl"),
	TABLE("table"),
	HYPERLINK("a");

	private final String htmlTagName;

	DocumentTag(String htmlTagName) {
		this.htmlTagName = htmlTagName;
	}

	/**
	 * A null or unmatched name is logged as an error and ends in IllegalArgumentException, never a
	 * null result.
	 */
	public static DocumentTag getTagByName(String htmlTagName) {
		if(htmlTagName != null) {
			Optional<DocumentTag> first = Arrays.stream(DocumentTag.class.getEnumConstants()).filter(styling -> styling.toString().equals(htmlTagName.toLowerCase())).findFirst();
			if (first.isPresent()) return first.get();
		}
		DocxTransformer.log.error("Didn't know tag: " + htmlTagName);
		throw new IllegalArgumentException("DocxTransformer didn't know tag: " + htmlTagName);
	}

	public static boolean knows(String htmlTagName){
		return htmlTagName != null && !htmlTagName.isEmpty() && Arrays.stream(DocumentTag.class.getEnumConstants()).anyMatch(styling -> styling.toString().equals(htmlTagName.toLowerCase()));
	}

	@Override
	public String toString() {
		return htmlTagName;
	}
}
