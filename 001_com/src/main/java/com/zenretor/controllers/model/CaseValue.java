/*
 * One named, typed value of a case, linked to a workflow variable id and a column id. Each field
 * is public and also has a getter, a void setter and a fluent setter that returns this. This lets
 * the value be filled either bean-style or in a chain.
 */
package com.zenretor.controllers.model;

import com.zenretor.workflow.api.types.DataType;

import org.bson.types.ObjectId;

public class CaseValue {

  public String name;
  public DataType type;
  /**
   * value is untyped and type records which DataType it holds. Nothing here checks that the two
   * agree.
   */
  public Object value;
  public ObjectId variableId;
  public String columnId;
  
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  public CaseValue name(String name) {
    this.name = name;
    return this;
  }
  
  public DataType getType() {
    return type;
  }
  public void setType(DataType type) {
    this.type = type;
  }
  public CaseValue type(DataType type) {
    this.type = type;
    return this;
  }
  
  public Object getValue() {
    return value;
  }
  public void setValue(Object value) {
    this.value = value;
  }
  public CaseValue value(Object value) {
    this.value = value;
    return this;
  }
  
  public ObjectId getVariableId() {
    return variableId;
  }
  public void setVariableId(ObjectId variableId) {
    this.variableId = variableId;
  }
  public CaseValue variableId(ObjectId variableId) {
    this.variableId = variableId;
    return this;
  }
  
  public String getColumnId() {
    return columnId;
  }
  public void setColumnId(String columnId) {
    this.columnId = columnId;
  }
  public CaseValue columnId(String columnId) {
    this.columnId = columnId;
    return this;
  }
}
