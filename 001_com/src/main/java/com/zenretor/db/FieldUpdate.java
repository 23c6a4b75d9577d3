/*
 * Pairs the value a field had before a change with its new value.
 */
package com.zenretor.db;

public class FieldUpdate {
  
  public Object originalValue; 
  public Object newValue;
  
  public FieldUpdate(Object originalValue, Object newValue) {
    this.originalValue = originalValue;
    this.newValue = newValue;
  }
}
