package com.zenvolor.dmn.expr.types;

/**
 * Logical operators; the FEEL keyword is both the name used by toString (and so in JSON) and the
 * expression text.
 */
public enum LogicalOperator implements DmnOperator {

  AND("and"), OR("or");

  private final String name;

  LogicalOperator(String name) {
    this.name = name;
  }

  @Override
  public String asText() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
