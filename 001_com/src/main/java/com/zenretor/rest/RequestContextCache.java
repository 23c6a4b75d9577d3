/*
 * Per-request cache that holds two kinds of entries in one map: plain key-value pairs, and
 * per-class sub-maps from id to object, keyed by the Class itself. RequestContext's static cache
 * helpers reach it through the current thread's context.
 */
package com.zenretor.rest;

import com.zenretor.model.Event;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Task;

import java.util.HashMap;
import java.util.Map;

public class RequestContextCache {
  
  /**
   * Class keys map to HashMap sub-maps; any other key maps to a value the caller stored.
   */
  Map<Object,Object> cache = new HashMap<>();

  public Object get(Object cacheKey) {
    return cache.get(cacheKey);
  }

  @SuppressWarnings("unchecked")
  public <T> T get(Class<T> clazz, Object id) {
    Map<Object, Object> subCache = (Map<Object, Object>) cache.get(clazz);
    return subCache!=null ? (T) subCache.get(id) : null;
  }

  @SuppressWarnings("unchecked")
  public <T> Map<Object,T> getAll(Class<T> clazz) {
    // Returns the stored sub-map itself, so changes made through it alter the cache; returns null
    // when nothing of that class was put.
    return (Map<Object, T>) cache.get(clazz);
  }

  @SuppressWarnings("unchecked")
  public <T> void remove(Class<T> clazz, Object id) {
    Map<Object, Object> subCache = (Map<Object, Object>) cache.get(clazz);
    if (subCache!=null) {
      subCache.remove(id);
    }
  }

  public void put(Object cacheKey, Object value) {
    cache.put(cacheKey, value);
  }

  /**
   * Only Task, Case and Event objects are indexed by their id; other types and null are ignored.
   */
  public void put(Object object) {
    if (object == null) {
      return;
    }
    if (object instanceof Task) {
      Task task = (Task) object;
      put(Task.class, task.getId(), task);
    } else if (object instanceof Case) {
      Case caze = (Case) object;
      put(Case.class, caze.getId(), caze);
    } else if (object instanceof Event) {
      Event event = (Event) object;
      put(Event.class, event.id, event);
    }
  }

  /**
   * A null class, id or value is ignored; the sub-map for a class is created on its first put.
   */
  public void put(Class<?> clazz, Object id, Object value) {
    if (clazz==null || id==null || value==null) {
      return;
    }
    @SuppressWarnings("unchecked")
    Map<Object, Object> subCache = (Map<Object, Object>) cache.get(clazz);
    if (subCache==null) {
      subCache = new HashMap<>();
      cache.put(clazz, subCache);
    }
    subCache.put(id, value);
  }

}
