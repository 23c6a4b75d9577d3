package com.zenvolor.util.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * A map from a key to a list of values. An unknown key gives null, as in any map.
 *
 * @param <K>
 *            the type of the keys
 * @param <V>
 *            the type of the values in the lists
 */
public class MapOfLists<K, V> extends HashMap<K, List<V>> {

  private static final long serialVersionUID = 3161446270870455912L;

  /**
   * Appends the values to the list of the key. The list is created on first use, even when no
   * values are given, so the key is then present with an empty list.
   *
   * @return true if the list changed
   */
  public boolean putAllToCorrectList(final K key, final Collection<? extends V> values) {
    return computeIfAbsent(key, k -> new ArrayList<V>()).addAll(values);
  }
}
