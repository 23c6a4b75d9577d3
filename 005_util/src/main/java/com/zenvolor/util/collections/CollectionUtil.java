package com.zenvolor.util.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Null-safe helpers for collections.
 */
public class CollectionUtil {

  /**
   * The list itself, or an empty immutable list for null.
   */
  public static <T> List<T> emptyIfNull(final List<T> list) {
    return list == null ? Collections.<T>emptyList() : list;
  }

  public static boolean isEmpty(final Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  public static boolean isNotEmpty(final Collection<?> collection) {
    return !isEmpty(collection);
  }
}
