package com.zenretor.workflow.impl.json;

/**
 * The "type" field that polymorphic JSON carries: its value is the {@code @TypeName} of the class.
 */
public class TypeField {

  public static final String NAME = "type";

  protected String typeName;

  public TypeField(String typeName) {
    this.typeName = typeName;
  }

  public String getTypeName() {
    return typeName;
  }
}
