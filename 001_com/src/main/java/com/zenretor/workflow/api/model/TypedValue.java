package com.zenretor.workflow.api.model;

import com.zenretor.workflow.api.types.DataType;

/**
 * A value together with its data type. The type may be null when it is not known.
 */
public class TypedValue {

  protected Object value;
  protected DataType type;

  /** For the JSON mapper. */
  protected TypedValue() {
  }

  public TypedValue(Object value, DataType type) {
    this.value = value;
    this.type = type;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public DataType getDataType() {
    return type;
  }
}
