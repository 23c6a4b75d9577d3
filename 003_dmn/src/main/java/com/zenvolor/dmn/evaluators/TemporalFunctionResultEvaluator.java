/*
 * Compares two date or time conditions the same way as the numeric evaluator does. Each side is
 * converted to a Range of ReadablePartial, and left's range is tested for whether it contains
 * right's.
 */
package com.zenvolor.dmn.evaluators;

import com.zenvolor.dmn.datatypes.Range;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.utils.TemporalFunctionToRangeConverter;

import org.joda.time.ReadablePartial;

public class TemporalFunctionResultEvaluator extends DmnFunctionResultEvaluator {

	@Override
	protected boolean doesLeftResultContainRightResult(Function<?> left, Function<?> right) {
		// The unchecked casts assume that both functions carry ReadablePartial values; the
		// dispatcher only sends TemporalFunction pairs here.
		Range<ReadablePartial> leftRange = TemporalFunctionToRangeConverter.convert((Function<ReadablePartial>) left);
		Range<ReadablePartial> rightRange = TemporalFunctionToRangeConverter.convert((Function<ReadablePartial>) right);
		// A negated left with a positive right inverts the containment result. Any other pairing
		// of signs uses containment directly.
		if (left.getFunctionName().equals(FunctionName.NOT_EQUALS) || left.getFunctionName().equals(FunctionName.NOT_IN_RANGE) ) {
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
