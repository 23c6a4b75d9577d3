/*
 * A numeric function named GREATER_OR_EQUALS, built from one number, a wrapped value or a list of
 * values.
 */
package com.zenvolor.dmn.functions.number;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;

import java.util.List;

public class NumberGreaterOrEqual extends NumberFunction {
	public NumberGreaterOrEqual(Value<Double> number) {
		super(number);
	}

	public NumberGreaterOrEqual(Double number) {
		super(number);
	}

	public NumberGreaterOrEqual(List<Value<Double>> numbers) {
		super(numbers);
	}
	
	@Override
	public FunctionName getFunctionName() {
		return FunctionName.GREATER_OR_EQUALS;
	}

	/**
	 * Turns into NumberLessThan on the same values and clause: >= 3 becomes < 3, since a number
	 * either reaches 3 or stays below it.
	 */
	@Override
	public Function asNegation() {
		return new NumberLessThan(this.getParameterValues()).setClause(getClause());
	}
}
