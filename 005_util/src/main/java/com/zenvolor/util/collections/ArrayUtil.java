package com.zenvolor.util.collections;

/**
 * Helpers for arrays.
 */
public class ArrayUtil {

  /**
   * Joins the elements with the separator, for example ["a", "b"] and ", " give "a, b". A null
   * array gives null.
   */
  public static String arrayToString(final String[] array, final String separator) {
    if (array == null) {
      return null;
    }
    return String.join(separator == null ? "" : separator, array);
  }
}
