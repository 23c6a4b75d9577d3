package com.zenretor.workflow.api.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Objects;

/**
 * A parameterized type built at runtime, e.g. new GenericType(List.class, ChoiceOption.class) for
 * List&lt;ChoiceOption&gt;, to tell the JSON mappers the element types of collections.
 */
public class GenericType implements ParameterizedType {

  protected Class<?> rawType;
  protected Type[] typeArgs;

  public GenericType(Class<?> rawType, Type... typeArgs) {
    this.rawType = rawType;
    this.typeArgs = typeArgs;
  }

  @Override
  public Type[] getActualTypeArguments() {
    return typeArgs.clone();
  }

  @Override
  public Type getRawType() {
    return rawType;
  }

  @Override
  public Type getOwnerType() {
    return null;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof ParameterizedType)) {
      return false;
    }
    ParameterizedType otherType = (ParameterizedType) other;
    return rawType.equals(otherType.getRawType())
        && otherType.getOwnerType() == null
        && Arrays.equals(typeArgs, otherType.getActualTypeArguments());
  }

  @Override
  public int hashCode() {
    // same as the JDK's parameterized types, so both can be used as keys of one map
    return Arrays.hashCode(typeArgs) ^ Objects.hashCode(null) ^ rawType.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder(rawType.getName());
    text.append("<");
    for (int i = 0; i < typeArgs.length; i++) {
      text.append(i > 0 ? ", " : "").append(typeArgs[i].getTypeName());
    }
    return text.append(">").toString();
  }
}
