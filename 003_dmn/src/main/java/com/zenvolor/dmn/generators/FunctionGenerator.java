/*
 * Base for type-specific generators; the public generate call only delegates to the protected
 * generateFunctions each subclass supplies.
 */
package com.zenvolor.dmn.generators;

import com.zenvolor.dmn.DmnInputClause;
import com.zenvolor.dmn.functions.Function;

import java.util.List;

public abstract class FunctionGenerator<T> {

  public List<Function<T>> generate(DmnInputClause inputClause, List<Integer> rows) {
    return this.generateFunctions(inputClause, rows);
  }

  protected abstract List<Function<T>> generateFunctions(DmnInputClause inputClause, List<Integer> rows);
}
