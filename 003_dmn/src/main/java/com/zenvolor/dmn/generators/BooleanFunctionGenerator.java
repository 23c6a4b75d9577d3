/*
 * Builds the candidate test functions for a boolean input clause: one equality test against false
 * and one against true, each bound to the given clause and returned in that order whatever rows
 * are passed.
 */
package com.zenvolor.dmn.generators;

import com.zenvolor.dmn.DmnInputClause;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.bool.BooleanEquals;

import java.util.LinkedList;
import java.util.List;

public class BooleanFunctionGenerator extends FunctionGenerator<Boolean> {

  @Override
  protected List<Function<Boolean>> generateFunctions(DmnInputClause inputClause, List<Integer> rows) {
    List<Function<Boolean>> result = new LinkedList<>();
    BooleanEquals falseFunction = new BooleanEquals(false);
    BooleanEquals trueFunction = new BooleanEquals(true);
    falseFunction.setClause(inputClause);
    trueFunction.setClause(inputClause);
    result.add(falseFunction);
    result.add(trueFunction);
    return result;
  }
}
