package com.zenretor.workflow.impl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Lists {

  /** Returns a new modifiable list with the given elements. */
  @SafeVarargs
  public static <T> List<T> of(T... elements) {
    return new ArrayList<>(Arrays.asList(elements));
  }

  /**
   * Adds the value, or each element when it is a collection, to the list. Nulls and values the
   * list already contains are skipped.
   */
  @SuppressWarnings("unchecked")
  public static <T> void collect(List<T> list, Object value) {
    if (value instanceof Collection) {
      for (Object element : (Collection<?>) value) {
        collect(list, element);
      }
    } else if (value != null && !list.contains(value)) {
      list.add((T) value);
    }
  }

  /** Returns the value of the key in the map, or null when the key or the map is null. */
  public static <K, V> V getValue(K key, Map<K, V> map) {
    return key != null && map != null ? map.get(key) : null;
  }
}
