package com.zenretor.workflow.impl.json;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a base class and its subclasses: the type field of the JSON selects the subclass among the
 * classes registered in Mappings with a {@code @TypeName}. JSON without a type field is read as
 * the base class.
 */
public class PolymorphicMapping {

  protected Class<?> baseClass;
  protected Mappings mappings;
  protected Map<String, Class<?>> subClasses = new HashMap<>();

  public PolymorphicMapping(Class<?> baseClass, Mappings mappings) {
    this.baseClass = baseClass;
    this.mappings = mappings;
    for (Map.Entry<Class<?>, TypeField> entry : mappings.getTypeFields().entrySet()) {
      Class<?> subClass = entry.getKey();
      if (baseClass.isAssignableFrom(subClass) && !Modifier.isAbstract(subClass.getModifiers())) {
        String typeName = entry.getValue().getTypeName();
        Class<?> other = subClasses.get(typeName);
        // when a subclass keeps the type name of its superclass, the subclass is read
        if (other == null || other.isAssignableFrom(subClass)) {
          subClasses.put(typeName, subClass);
        }
      }
    }
  }

  public TypeMapping getTypeMapping(Map<String, Object> jsonObject) {
    Object typeName = jsonObject.get(TypeField.NAME);
    if (typeName == null) {
      return mappings.getTypeMapping(baseClass);
    }
    Class<?> subClass = subClasses.get(typeName);
    if (subClass == null) {
      throw new RuntimeException("Unknown " + TypeField.NAME + " '" + typeName + "' for " + baseClass.getName());
    }
    return mappings.getTypeMapping(subClass);
  }

  public TypeMapping getTypeMapping(Class<?> clazz) {
    return mappings.getTypeMapping(clazz);
  }
}
