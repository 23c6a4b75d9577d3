/*
 * Lists two reference kinds; toString yields the camel-case name, e.g. ENUMERATIONITEM gives
 * enumerationItem.
 */
package com.zenvolor.dmn.expr.types;

public enum ReferenceType {

  SHAPE("shape"), ENUMERATIONITEM("enumerationItem");

  private String name;

  ReferenceType(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
