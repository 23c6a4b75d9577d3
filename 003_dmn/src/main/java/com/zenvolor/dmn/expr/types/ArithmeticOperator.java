package com.zenvolor.dmn.expr.types;

/**
 * Arithmetic operators; the name is used by toString (and so in JSON) and the symbol as the
 * expression text.
 */
public enum ArithmeticOperator implements DmnOperator {

  ADD("add", "+"), SUBTRACT("subtract", "-"), MULTIPLY("multiply", "*"), DIVIDE("divide", "/");

  private final String name;
  private final String symbol;

  ArithmeticOperator(String name, String symbol) {
    this.name = name;
    this.symbol = symbol;
  }

  @Override
  public String asText() {
    return symbol;
  }

  @Override
  public String toString() {
    return name;
  }
}
