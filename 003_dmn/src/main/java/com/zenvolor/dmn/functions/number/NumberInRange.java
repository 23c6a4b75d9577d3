/*
 * A range function named IN_RANGE, built either from a ready Range or from two bounds.
 */
package com.zenvolor.dmn.functions.number;

import com.zenvolor.dmn.datatypes.Range;
import com.zenvolor.dmn.datatypes.RangeFactory;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;

public class NumberInRange extends RangeFunction {

	public NumberInRange(Range range) {
		super(range);
	}
	
	/**
	 * The two bounds form a closed range from RangeFactory, so (1, 5) gives the closed range from
	 * 1 to 5.
	 */
	public NumberInRange(double left, double right) {
		super(RangeFactory.getClosedRange(left, right));
	}
	
	@Override
	public FunctionName getFunctionName() {
		return FunctionName.IN_RANGE;
	}
	
	/**
	 * Passes the same Range instance and the clause to NumberNotInRange.
	 */
	@Override
	public Function asNegation() {
		return new NumberNotInRange(getRange()).setClause(getClause());
	}
}
