package com.zenretor.util;

import java.util.regex.Pattern;

public class StringUtil {
  
  public static boolean isNonEmptyString(Object object) {
    return object instanceof String
      && !"".equals(object);
  }

  public static boolean isEmptyString(Object object) {
    return !isNonEmptyString(object);
  }

  public static final char [] UNICODE_WHITESPACE_CHARACTER_CODES = new char[] {};
  public static final String UNICODE_WHITESPACE_CHARACTERS_ESCAPED = "";
  private static final String UNICODE_WHITESPACE_REGEX_MATCH_STRING = "";
  private static final Pattern UNICODE_WHITESPACE_REGEX_MATCH_PATTERN = Pattern.compile(UNICODE_WHITESPACE_REGEX_MATCH_STRING);

  /**
   * Returns TRUE if the given string is null, empty, or matches the whitespace pattern. */
  public static boolean isNullOrWhitespace(String s) {
    return s == null || s.isEmpty() || UNICODE_WHITESPACE_REGEX_MATCH_PATTERN.matcher(s).matches();
  }

  /**
   * Returns TRUE if the given string is neither null, empty, nor matching the whitespace pattern. */
  public static boolean isNotNullOrWhitespace(String s) {
    return !StringUtil.isNullOrWhitespace(s);
  }
}
