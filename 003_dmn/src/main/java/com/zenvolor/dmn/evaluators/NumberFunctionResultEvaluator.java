/*
 * Compares two numeric conditions by converting each one to a Range and testing whether left's
 * range contains right's. Negated functions are handled by checking the sign of each side.
 */
package com.zenvolor.dmn.evaluators;

import com.zenvolor.dmn.datatypes.Range;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.utils.NumberFunctionToRangeConverter;

public class NumberFunctionResultEvaluator extends DmnFunctionResultEvaluator {

	@Override
	protected boolean doesLeftResultContainRightResult(Function<?> left, Function<?> right) {
		Range leftRange = NumberFunctionToRangeConverter.convert(left);
		Range rightRange = NumberFunctionToRangeConverter.convert(right);
		// If only left is negated (NOT_EQUALS or NOT_IN_RANGE), the containment answer is
		// inverted. If both sides are negated, or neither is, the plain containment answer is
		// used.
		if (left.getFunctionName().equals(FunctionName.NOT_EQUALS) || left.getFunctionName().equals(FunctionName.NOT_IN_RANGE)) {
			if (right.getFunctionName().equals(FunctionName.NOT_EQUALS) || right.getFunctionName().equals(FunctionName.NOT_IN_RANGE)) {
				return leftRange.contains(rightRange);
			} else {
				return !leftRange.contains(rightRange);
			}
		} else {
			return leftRange.contains(rightRange);
		}
	}

}
