/*
 * Reflection helpers over public model fields. One trims a partial update down to allowed fields,
 * and the other gathers ObjectId values from named fields across a collection of objects, with
 * getField caching field lookups per class.
 */
package com.zenretor.util;

import com.zenretor.rest.PatchUpdate;
import com.zenretor.rest.Patchable;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;

public class ModelUtil {

  @SuppressWarnings("unchecked")
  public static <T extends Patchable> PatchUpdate<T> limitUpdateToFields(PatchUpdate<T> update, String...fieldNames) {
    try {
      // Requires a public no-argument constructor on the update's class; fields not copied below
      // keep that constructor's defaults.
      T limited = (T) update.updates.getClass().newInstance();
      // Without JSON updates, the update is returned unchanged.
      if (update.jsonUpdates != null) {
        Map<String, Object> source = new HashMap<>();
        // Only names present in the submitted JSON are kept: with JSON keys name and owner and
        // fieldNames name, both the map and the object end up holding just name. A listed name
        // that is not a public field throws, and the exception is wrapped below.
        for (String fieldName: fieldNames) {
          if (update.jsonUpdates.containsKey(fieldName)) {
            source.put(fieldName, update.jsonUpdates.get(fieldName));
            Field field = update.updates.getClass().getField(fieldName);
            field.set(limited, field.get(update.updates));
          }
        }
        update.jsonUpdates = source;
        update.updates = limited;
      }
      return update;
    } catch (Exception e) {
      throw new RuntimeException("Couldn't limit model.", e);
    }
  }

  public static <T> Set<ObjectId> collectIdsOfFields(Collection<T> objects, String...fieldNames) {
    Set<ObjectId> ids = new HashSet<>();
    if (objects != null && !objects.isEmpty()) {
      try {
        for (String fieldName : fieldNames) {
          // The cache is rebuilt for each field name because it is keyed by class alone.
          Map<Class, Field> fields = new HashMap<>();
          Iterator<T> iter = objects.iterator();
          while(iter.hasNext()) {
            T obj = iter.next();
            Field field = getField(fields, obj, fieldName);
            if (field == null)
              continue;
            Object value = field.get(obj);
            if (value != null) {
              // The declared field type decides: collection fields add every element, other fields
              // are cast to ObjectId, and a value of another type fails the whole call.
              if (Collection.class.isAssignableFrom(field.getType())) {
                ids.addAll((Collection<ObjectId>)value);
              } else {
                ids.add((ObjectId)value);
              }
            }
          }
        }
      } catch (Exception e) {
        throw new RuntimeException("Couldn't collect ObjectIds.", e);
      }
    }
    return ids;
  }

  /**
   * Caches misses as null too, checked with containsKey, so objects lacking the field are skipped
   * without another lookup.
   */
  private static <T> Field getField(Map<Class, Field> cachedFields, T obj, String fieldName) throws SecurityException {
    if (cachedFields.containsKey(obj.getClass())) {
      return cachedFields.get(obj.getClass());
    }
    Field field = null;
    try { 
      field = obj.getClass().getField(fieldName);
    } catch (NoSuchFieldException e) { }
    cachedFields.put(obj.getClass(), field);
    return field;
  }

}
