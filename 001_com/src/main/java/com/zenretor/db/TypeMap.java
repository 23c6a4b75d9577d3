/*
 * Looks up a class by type name in types; get returns null for unknown names.
 */
package com.zenretor.db;

import java.util.HashMap;
import java.util.Map;

public class TypeMap {
  
  Map<String,Class<?>> types = new HashMap<>();
  
  public TypeMap(Class<?> baseClass) {
  }
  
  public Class<?> get(String type) {
    return types.get(type);
  }
}
