/*
 * Kinds of unit a number can carry; toString returns each constant's stored label, so LENGTH
 * prints as "length".
 */
package com.zenvolor.dmn.itemdefinitions;

public enum DmnNumberUnit {
  NONE(""), LENGTH("length"), WEIGHT("weight"), TEMPERATURE("temperature"), CURRENCY("currency"), PERCENTAGE("percentage");

  private String value;

  private DmnNumberUnit(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return this.value;
  }
}
