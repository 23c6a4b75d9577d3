/*
 * A range function named NOT_IN_RANGE, built either from a ready Range or from two bounds.
 */
package com.zenvolor.dmn.functions.number;

import com.zenvolor.dmn.datatypes.Range;
import com.zenvolor.dmn.datatypes.RangeFactory;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;

public class NumberNotInRange extends RangeFunction {
	public NumberNotInRange(Range range) {
		super(range);
	}
	
	/**
	 * Both bounds are included, since RangeFactory builds a closed range from them.
	 */
	public NumberNotInRange(double left, double right) {
		super(RangeFactory.getClosedRange(left, right));
	}
	
	@Override
	public FunctionName getFunctionName() {
		return FunctionName.NOT_IN_RANGE;
	}
	
	/**
	 * Passes the same Range instance and the clause back to NumberInRange.
	 */
	@Override
	public Function asNegation() {
		return new NumberInRange(getRange()).setClause(getClause());
	}
}
