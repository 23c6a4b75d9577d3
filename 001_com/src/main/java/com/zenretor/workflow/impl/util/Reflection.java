/*
 * Resolves generic types to classes and type arguments, and reads or writes named properties of
 * any object. invokeGetter and invokeSetter build accessor names with capitalize and search the
 * class and its superclasses with findMethod. When no accessor fits, they fall back to getField.
 * For setters, accepts decides whether the value fits the single parameter.
 */
package com.zenretor.workflow.impl.util;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

/**
 * Reflection helpers. Properties are read and written through their getter or setter when there
 * is one, and through the field otherwise.
 */
public class Reflection {

  /** Returns the class of a type: the raw class of a parameterized type, the bound of a variable or wildcard. */
  public static Class<?> getRawClass(Type type) {
    if (type instanceof Class) {
      return (Class<?>) type;
    } else if (type instanceof ParameterizedType) {
      return getRawClass(((ParameterizedType) type).getRawType());
    } else if (type instanceof GenericArrayType) {
      Class<?> componentClass = getRawClass(((GenericArrayType) type).getGenericComponentType());
      // A zero-length array of the component class yields the array class, e.g. T[] with T extends
      // Number gives Number[].class.
      return java.lang.reflect.Array.newInstance(componentClass, 0).getClass();
    } else if (type instanceof TypeVariable) {
      // Only the first bound counts: T extends Number & Comparable<T> gives Number.
      return getRawClass(((TypeVariable<?>) type).getBounds()[0]);
    } else if (type instanceof WildcardType) {
      return getRawClass(((WildcardType) type).getUpperBounds()[0]);
    }
    return null;
  }

  /** Returns the type argument at the given index, or null if the type is not parameterized. */
  public static Type getTypeArg(Type type, int index) {
    if (type instanceof ParameterizedType) {
      Type[] typeArgs = ((ParameterizedType) type).getActualTypeArguments();
      // An index past the last argument gives null instead of an exception.
      return index < typeArgs.length ? typeArgs[index] : null;
    }
    return null;
  }

  public static Object invokeGetter(Object target, String propertyName) {
    String capitalized = capitalize(propertyName);
    Method getter = findMethod(target.getClass(), "get" + capitalized, 0, null);
    if (getter == null) {
      // The is-form is tried only when no get-form exists: property active tries getActive, then
      // isActive.
      getter = findMethod(target.getClass(), "is" + capitalized, 0, null);
    }
    try {
      if (getter != null) {
        return getter.invoke(target);
      }
      return getField(target.getClass(), propertyName).get(target);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new RuntimeException("Could not get " + propertyName + " of " + target.getClass().getName() + ": " + e.getMessage(), e);
    }
  }

  public static void invokeSetter(Object target, String propertyName, Object value) {
    // The setter is chosen by the value's runtime class, so among overloads the first declared one
    // that accepts the value is used.
    Method setter = findMethod(target.getClass(), "set" + capitalize(propertyName), 1, value);
    try {
      if (setter != null) {
        setter.invoke(target, value);
      } else {
        getField(target.getClass(), propertyName).set(target, value);
      }
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new RuntimeException("Could not set " + propertyName + " of " + target.getClass().getName() + ": " + e.getMessage(), e);
    }
  }

  /** Finds a method with the given name and parameter count; for one parameter it must accept the value. */
  static Method findMethod(Class<?> type, String name, int parameterCount, Object value) {
    // Subclasses are searched before superclasses, so an override is found before the method it
    // overrides.
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (method.getName().equals(name)
            && method.getParameterCount() == parameterCount
            && !Modifier.isStatic(method.getModifiers())
            && (parameterCount == 0 || accepts(method.getParameterTypes()[0], value))) {
          method.setAccessible(true);
          return method;
        }
      }
    }
    return null;
  }

  static boolean accepts(Class<?> parameterType, Object value) {
    if (value == null) {
      // Null fits any reference parameter but no primitive one, since invoke cannot unbox it.
      return !parameterType.isPrimitive();
    }
    if (parameterType.isPrimitive()) {
      // wrap maps the primitive to its box, so an int parameter takes an Integer but not a Long.
      return java.lang.invoke.MethodType.methodType(parameterType).wrap().returnType().isInstance(value);
    }
    return parameterType.isInstance(value);
  }

  static Field getField(Class<?> type, String fieldName) {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
        // look further in the superclass
      }
    }
    // Reached only after the whole superclass chain lacks the field.
    throw new RuntimeException("No property " + fieldName + " in " + type.getName());
  }

  static String capitalize(String name) {
    // Only the first character changes: url becomes Url, and an empty name is returned as is.
    return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
  }
}
