package com.zenvolor.util;

import org.apache.commons.lang.NullArgumentException;

/**
 * Null-safe helpers for plain objects.
 */
public class ObjectUtils {

  /**
   * Throws a {@link NullArgumentException} naming the position of the first null argument.
   */
  public static void checkNonNull(final Object... objects) {
    if (objects == null) {
      throw new NullArgumentException("argument 1");
    }
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] == null) {
        throw new NullArgumentException("argument " + (i + 1));
      }
    }
  }

  /**
   * Compares two values, where null is less than any other value and two nulls are equal.
   */
  public static <T extends Comparable<? super T>> int compare(final T c1, final T c2) {
    if (c1 == c2) {
      return 0;
    } else if (c1 == null) {
      return -1;
    } else if (c2 == null) {
      return 1;
    }
    return c1.compareTo(c2);
  }

  /**
   * True if both are null or both are equal.
   */
  public static boolean equals(final Object first, final Object second) {
    return first == null ? second == null : first.equals(second);
  }

  /**
   * Like {@link #equals(Object, Object)}, but two nulls are not equal.
   */
  public static boolean equalsAndNotNull(final Object first, final Object second) {
    return first != null && first.equals(second);
  }
}
