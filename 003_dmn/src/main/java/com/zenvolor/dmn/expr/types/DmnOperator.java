package com.zenvolor.dmn.expr.types;

/**
 * Operator that can be rendered into expression text.
 */
public interface DmnOperator {

  /**
   * Returns the textual representation of the operator.
   */
  String asText();
}
