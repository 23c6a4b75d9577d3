package com.zenretor.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fluent builder of a map (not a map itself): Maps.hashMap().put(k, v).putOpt(k2, v2).get().
 * Entries keep their insertion order.
 */
public class Maps<K,V> {

  private final Map<K,V> map = new LinkedHashMap<>();

  public static Maps<String,Object> hashMap() {
    return new Maps<>();
  }

  public static <K,V> Maps<K,V> hashMap(Class<K> keyClass, Class<V> valueClass) {
    return new Maps<>();
  }

  /** a plain map with one entry */
  public static <K,V> Map<K,V> hashMap(K key, V value) {
    return new Maps<K,V>().put(key, value).get();
  }

  public Maps<K,V> put(K key, V value) {
    map.put(key, value);
    return this;
  }

  /** skips null values */
  public Maps<K,V> putOpt(K key, V value) {
    if (value!=null) {
      map.put(key, value);
    }
    return this;
  }

  public Map<K,V> get() {
    return map;
  }
}
