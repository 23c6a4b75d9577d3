package com.zenvolor.util;

import com.zenvolor.util.formatting.StringUtil;

import java.util.List;

public class ExcelEscapingUtil {
	private static final String ESCAPE_REGEX_WITH_SPACE="[':* \\[\\]/?\"\\\\]";
	private static final String ESCAPE_REGEX_WITHOUT_SPACE="[':*\\[\\]/?\"\\\\]";
	public static final int TRUNCATION_LENGTH_SHEET_NAMES = 27;
	
	public static String escapeForSheetName(String name, boolean truncateToMaxSheetNameLength, boolean escapingSuitableForNamedRanges) {
		String newName = name;

		// Control characters are removed first, so the later start-character check looks at the
		// cleaned text.
		newName = StringUtil.removeControlCharacters(newName);
		if (escapingSuitableForNamedRanges) {
			// Named Ranges cannot contain Spaces (" "), others are fine
			newName = newName.replaceAll(ESCAPE_REGEX_WITH_SPACE, "_");
		} else {
			// All allowed in Sheet names, except those below:
			newName = newName.replaceAll(ESCAPE_REGEX_WITHOUT_SPACE, "_");
		}

		// Names are only allowed to start with a letter (or Underscore)
		if (newName.isEmpty() || (!Character.isLetter(newName.codePointAt(0)) && !newName.startsWith("_"))) {
			newName = "_" + newName;
		}

		// truncate to the maximum sheet name length
		if (truncateToMaxSheetNameLength) {
			// The limit is 27, not a larger one, which leaves room for a suffix such as "_(2)"
			// from getUniqueSheetName without passing the usual 31-character limit.
			return newName.substring(0, Math.min(TRUNCATION_LENGTH_SHEET_NAMES, newName.length()));
		} else {
			return newName;
		}
	}

	public static String getUniqueSheetName(String sheetName, List<String> sheetNames) {
		return getUniqueSheetName(sheetName, sheetNames, false);
	}

	public static String getUniqueSheetName(String sheetName, List<String> sheetNames, boolean escapeForSheetName) {
		Integer counter = 1;
		String counterPrefix;
		if (escapeForSheetName) {
			counterPrefix = "_(";
		} else {
			counterPrefix = " (";
		}
		// The counter starts at 1, so the result always has a suffix, even when sheetName itself
		// is free. For example, taken names "A (1)" and "A (2)" give "A (3)".
		while (sheetNames.contains(sheetName + counterPrefix + counter.toString() + ")")) {
			counter++;
		}

		return sheetName + counterPrefix + counter.toString() + ")";

	}
}
