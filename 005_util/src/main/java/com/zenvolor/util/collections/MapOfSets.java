package com.zenvolor.util.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A map from a key to a set of values. {@link #get(Object)} gives an empty set for an unknown
 * key, so callers need no null check; that set is not stored and cannot be changed.
 *
 * @param <K>
 *            the type of the keys
 * @param <V>
 *            the type of the values in the sets
 */
public class MapOfSets<K, V> extends HashMap<K, Set<V>> {

  private static final long serialVersionUID = -2871564386409452103L;

  @Override
  public Set<V> get(final Object key) {
    Set<V> set = super.get(key);
    return set == null ? Collections.<V>emptySet() : set;
  }

  /**
   * Adds the value to the set of the key, creating the set on first use.
   *
   * @return false if the value was already in the set
   */
  public boolean putToCorrectSet(final K key, final V value) {
    return computeIfAbsent(key, k -> new HashSet<V>()).add(value);
  }

  /**
   * Adds the values to the set of the key, creating the set on first use.
   *
   * @return true if at least one value was new to the set
   */
  public boolean putAllToCorrectSet(final K key, final Collection<? extends V> values) {
    return computeIfAbsent(key, k -> new HashSet<V>()).addAll(values);
  }
}
