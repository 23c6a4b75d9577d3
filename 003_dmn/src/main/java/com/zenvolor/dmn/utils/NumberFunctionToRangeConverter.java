package com.zenvolor.dmn.utils;

import com.zenvolor.dmn.datatypes.Range;
import com.zenvolor.dmn.datatypes.RangeFactory;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.number.NumberFunction;
import com.zenvolor.dmn.functions.number.RangeFunction;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The number counterpart of TemporalFunctionToRangeConverter: open-ended comparisons reach to
 * plus or minus infinity.
 */
public class NumberFunctionToRangeConverter {

  /**
   * Returns null for non-number functions and for functions without usable literal parameters.
   */
  @SuppressWarnings("unchecked")
  public static Range<Double> convert(Function<?> function) {
    if (function == null) {
      return null;
    }
    if (function.isAny()) {
      return RangeFactory.getDoubleInfinityRange();
    }
    if (!(function instanceof NumberFunction)) {
      return null;
    }
    if (function instanceof RangeFunction) {
      // A copy, so callers may change the bounds without touching the function's own range.
      return RangeFactory.copyOf(((RangeFunction) function).getRange());
    }

    List<Double> paraList = new LinkedList<>();
    for (Object obj : function.getParameterLiteralsAsSet()) {
      if (obj instanceof Range) {
        return RangeFactory.copyOf((Range<Double>) obj);
      } else if (obj instanceof Double) {
        paraList.add((Double) obj);
      }
    }
    if (paraList.isEmpty()) {
      return null;
    }
    Collections.sort(paraList);

    switch (function.getFunctionName()) {
    case EQUALS:
    // NOT_EQUALS maps to the same single-point range as EQUALS; the evaluator handles the negation.
    case NOT_EQUALS:
      return RangeFactory.getClosedRange(paraList.get(0), paraList.get(0));
    case LESS_THAN:
      return RangeFactory.getOpenRange(Double.NEGATIVE_INFINITY, paraList.get(0));
    case LESS_OR_EQUALS:
      return RangeFactory.getLeftOpenRange(Double.NEGATIVE_INFINITY, paraList.get(0));
    case GREATER_THAN:
      return RangeFactory.getOpenRange(paraList.get(0), Double.POSITIVE_INFINITY);
    case GREATER_OR_EQUALS:
      return RangeFactory.getRightOpenRange(paraList.get(0), Double.POSITIVE_INFINITY);
    case IN_RANGE:
    case NOT_IN_RANGE:
      return RangeFactory.getClosedRange(paraList.get(0), paraList.get(paraList.size() - 1));
    default:
      return null;
    }
  }
}
