package com.zenretor.product.types;

import com.zenretor.workflow.api.types.DataType;

/**
 * One field of a type descriptor: the key under which values hold it, a readable name and its
 * data type.
 */
public class TypeDescriptorField {

  public String key;
  public String name;
  public DataType type;
  public Boolean required;

  public String getKey() {
    return key;
  }

  public TypeDescriptorField key(String key) {
    this.key = key;
    return this;
  }

  public String getName() {
    return name;
  }

  public TypeDescriptorField name(String name) {
    this.name = name;
    return this;
  }

  public DataType getType() {
    return type;
  }

  public TypeDescriptorField type(DataType type) {
    this.type = type;
    return this;
  }

  public TypeDescriptorField required(Boolean required) {
    this.required = required;
    return this;
  }
}
