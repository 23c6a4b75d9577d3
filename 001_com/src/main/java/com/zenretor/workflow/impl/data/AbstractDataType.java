package com.zenretor.workflow.impl.data;

import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.template.Hints;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Base of the runtime data types. By default a type has no fields, shows its values with
 * toString() and accepts values of the Java type its API type declares.
 */
public abstract class AbstractDataType<T extends DataType> implements DataTypeImpl<T> {

  protected T type;
  protected Dependencies dependencies;

  public AbstractDataType(T type) {
    this.type = type;
  }

  /** Called by the data type service once after creation; subclasses look up what they need. */
  public void setDependencies(Dependencies dependencies) {
    this.dependencies = dependencies;
  }

  @Override
  public T getDataType() {
    return type;
  }

  @Override
  public DataType serialize() {
    return type;
  }

  /**
   * True when a value carries all that the type shows of it, so dereferencing and converting it
   * to text need no lookups. Types that resolve ids or ask a service are not static.
   */
  public boolean isStatic() {
    return false;
  }

  /** Null is always accepted; other values must be of the value type of the API type. */
  @Override
  public String validateInternalValue(Object value) {
    if (value == null) {
      return null;
    }
    Class<?> valueClass = getValueClass();
    if (valueClass != null && !valueClass.isInstance(value)) {
      return "Expected a value of type " + valueClass.getSimpleName() + " but got " + value.getClass().getSimpleName();
    }
    return null;
  }

  /** The class that values must have, or null when any value is accepted. */
  protected Class<?> getValueClass() {
    Type valueType = type != null ? type.getValueType() : null;
    if (valueType instanceof ParameterizedType) {
      valueType = ((ParameterizedType) valueType).getRawType();
    }
    return valueType instanceof Class && valueType != Object.class ? (Class<?>) valueType : null;
  }

  /** A type without fields dereferences nothing. */
  @Override
  public TypedValueImpl dereference(Object value, String fieldName, WorkflowInstanceImpl workflowInstance) {
    return null;
  }

  /** A type without fields knows no field types. */
  @Override
  public DataTypeImpl parseDereference(String fieldName, WorkflowParser parser) {
    return null;
  }

  /** The field key split into capitalised words, e.g. "sizeInBytes" gives "Size In Bytes". */
  @Override
  public String getFieldLabel(String fieldName) {
    if (fieldName == null || fieldName.isEmpty()) {
      return fieldName;
    }
    StringBuilder label = new StringBuilder();
    for (int i = 0; i < fieldName.length(); i++) {
      char c = fieldName.charAt(i);
      if (i == 0) {
        label.append(Character.toUpperCase(c));
      } else if (Character.isUpperCase(c) && !Character.isUpperCase(fieldName.charAt(i - 1))) {
        label.append(' ').append(c);
      } else {
        label.append(c);
      }
    }
    return label.toString();
  }

  @Override
  public String convertInternalToText(Object value, Hints hints) {
    return value != null ? value.toString() : null;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
