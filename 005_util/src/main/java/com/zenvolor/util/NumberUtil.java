package com.zenvolor.util;

/**
 * Tolerant comparisons and parsing of numbers.
 */
public class NumberUtil {

  /** The largest difference at which two floats still count as the same number. */
  private static final float FLOAT_EPSILON = 0.00001f;

  public static boolean areNumbersSame(final float first, final float second) {
    return Math.abs(first - second) < FLOAT_EPSILON;
  }

  /**
   * True if the two numbers differ by at most delta.
   */
  public static boolean areNumbersWithinDelta(final double first, final double second, final double delta) {
    return Math.abs(first - second) <= delta;
  }

  /**
   * Parses a decimal number; null or blank text gives null.
   *
   * @throws NumberFormatException if the text is no number
   */
  public static Double createDouble(final String text) {
    if (text == null || text.trim().isEmpty()) {
      return null;
    }
    return Double.valueOf(text.trim());
  }
}
