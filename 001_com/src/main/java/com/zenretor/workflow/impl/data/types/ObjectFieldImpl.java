package com.zenretor.workflow.impl.data.types;

import com.zenretor.workflow.impl.data.DataTypeImpl;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * One field of a structured type: its key, its runtime type and, for a bean property, the Java
 * field it is read from. Fields without a Java field are computed by the type itself.
 */
public class ObjectFieldImpl {

  public String name;
  /** Null when the type computes the field's value itself. */
  public Field field;
  /** Null when the type of the field's values is not known. */
  public DataTypeImpl<?> dataType;

  public ObjectFieldImpl(String name, DataTypeImpl<?> dataType) {
    this.name = name;
    this.dataType = dataType;
  }

  public DataTypeImpl<?> getDataType() {
    return dataType;
  }

  public void setDataType(DataTypeImpl<?> dataType) {
    this.dataType = dataType;
  }

  /** The field's value in the bean, or in a map under the field's name; null otherwise. */
  public Object getValue(Object bean) {
    if (bean instanceof Map) {
      return ((Map<?,?>) bean).get(name);
    }
    if (bean == null || field == null || !field.getDeclaringClass().isInstance(bean)) {
      return null;
    }
    try {
      return field.get(bean);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("Couldn't read field " + name + " of " + bean.getClass().getName() + ": " + e, e);
    }
  }

  @Override
  public String toString() {
    return name;
  }
}
