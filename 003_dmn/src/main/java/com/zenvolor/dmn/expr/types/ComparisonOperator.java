/*
 * Lists the six comparison operators, each with a name returned by toString and a symbol returned
 * by asText. For example, LESS_OR_EQUAL prints as lessOrEqual and renders as <=.
 */
package com.zenvolor.dmn.expr.types;

public enum ComparisonOperator implements DmnOperator {

  EQUAL("equal", "=="), NOT_EQUAL("notEqual", "!="), LESS("less", "<"), LESS_OR_EQUAL("lessOrEqual", "<="), GREATER(
          "greater", ">"), GREATER_OR_EQUAL("greaterOrEqual", ">=");

  private String name;
  private String symbol;

  ComparisonOperator(String name, String symbol) {
    this.name = name;
    this.symbol = symbol;
  }

  public String getName() {
    return name;
  }

  public String getSymbol() {
    return symbol;
  }

  @Override
  public String asText() {
    return getSymbol();
  }

  @Override
  public String toString() {
    return getName();
  }

  /**
   * Static utility to determine if the given operator is EQUAL or NOT_EQUAL
   */
  public static boolean isEqualOrNotEqual(ComparisonOperator operator) {
    // Returns false for null instead of throwing.
    if (operator == null) {
      return false;
    }
    return EQUAL.equals(operator) || NOT_EQUAL.equals(operator);
  }
}
