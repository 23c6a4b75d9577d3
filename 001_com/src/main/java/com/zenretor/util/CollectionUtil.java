/*
 * Static helpers that build sets and lists from varargs, index Identifiable lists by id, read a
 * value along a key path through nested string-keyed maps, and test collections and maps for null
 * or emptiness. They hold no state.
 */
package com.zenretor.util;

import com.zenretor.product.common.Identifiable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;

public class CollectionUtil {
  
  /**
   * A null array gives an empty set, and duplicates collapse by equals.
   */
  public static <T> HashSet<T> hashSet(T... params) {
    HashSet<T> set = new HashSet<>();
    if (params!=null) {
      for (T param: params) {
        set.add(param);
      }
    }
    return set;
  }
  
  /**
   * Wraps a set built here, so no caller holds a writable reference to it.
   */
  public static <T> Set<T> unmodifiableSet(T... params) {
    HashSet<T> set = hashSet(params);
    return Collections.unmodifiableSet(set);
  }
  
  public static <T> ArrayList<T> arrayList(T... params) {
    ArrayList<T> arrayList = new ArrayList<>();
    if (params != null) {
      for (T param: params) {
        arrayList.add(param);
      }
    }
    
    return arrayList;
  }
  
  public static Maps<String, Object> hashMap() {
    return Maps.hashMap();
  }
  
  public static <K,V> Map<K,V> hashMap(K key, V value) {
    return Maps.hashMap(key, value);
  }
  
  public static <K,V> Maps<K,V> hashMap(Class<K> keyClass, Class<V> valueClass) {
    return Maps.hashMap(keyClass, valueClass);
  }
  
  /**
   * Keys each element by getId, and a later element with the same id replaces the earlier one.
   */
  public static <T extends Identifiable> Map<ObjectId, T> listToMap(List<T> list) {
    Map<ObjectId, T> map = new HashMap<>();
    if (list!=null && !list.isEmpty()) {
      for (T t : list) {
        map.put(t.getId(), t);
      }
    }
    return map;
  }
  
  @SuppressWarnings("unchecked")
  public static Object getNested(Map<String, Object> object, String... path) {
    if (path.length == 0) {
      return null;
    }
    
    Map<String, Object> curObject = object;
    // Walks every key but the last. A missing key or a non-map value makes the next step throw,
    // and that returns null. For example, {"a":{"b":1}} with path a,b gives 1.
    for (int i = 0; i < path.length - 1; i++) {
      try {
        String curProp = path[i];
        curObject = (Map<String, Object>)curObject.get(curProp);
      } catch (Exception ex) {
        return null;
      }
    }
    
    // Covers a null root with a one-key path, where the loop never runs.
    if (curObject == null) {
      return null;
    }
    
    return curObject.get(path[path.length-1]);
  }

  public static boolean isEmptyOrNull(Collection collection) {
    return collection == null || collection.isEmpty();
  }

  public static boolean isEmptyOrNull(Map collection) {
    return collection == null || collection.isEmpty();
  }

  public static boolean isNotEmptyAndNotNull(Collection collection) {
    return !isEmptyOrNull(collection);
  }

  public static boolean isNotEmptyAndNotNull(Map collection) {
    return !isEmptyOrNull(collection);
  }
}
