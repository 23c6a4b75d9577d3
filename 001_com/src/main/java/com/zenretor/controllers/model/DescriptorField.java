/*
 * Describes one field by display name, key, data type and active flag, built through chainable
 * setters that return this.
 */
package com.zenretor.controllers.model;

import com.zenretor.workflow.api.types.DataType;

public class DescriptorField {
  
  public String name;
  public String key;
  public DataType type;
  /**
   * This is a primitive boolean, so a field is inactive unless active(true) is called.
   */
  public boolean active;
  
  public DescriptorField name(String name) {
    this.name = name;
    return this;
  }
  public DescriptorField key(String key) {
    this.key = key;
    return this;
  }
  public DescriptorField type(DataType type) {
    this.type = type;
    return this;
  }
  public DescriptorField active(boolean active) {
    this.active = active;
    return this;
  }

}
