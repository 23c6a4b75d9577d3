package com.zenretor.workflow.impl.data;

/**
 * A runtime value together with the runtime type that knows how to read, check and show it.
 */
public class TypedValueImpl {

  public DataTypeImpl type;
  public Object value;

  public TypedValueImpl(DataTypeImpl<?> type, Object value) {
    this.type = type;
    this.value = value;
  }

  public DataTypeImpl getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
