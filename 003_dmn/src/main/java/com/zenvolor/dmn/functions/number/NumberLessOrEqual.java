/*
 * A numeric function named LESS_OR_EQUALS, built from one number, a wrapped value or a list of
 * values.
 */
package com.zenvolor.dmn.functions.number;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;

import java.util.List;

public class NumberLessOrEqual extends NumberFunction {
	public NumberLessOrEqual(Value<Double> number) {
		super(number);
	}

	public NumberLessOrEqual(Double number) {
		super(number);
	}

	public NumberLessOrEqual(List<Value<Double>> numbers) {
		super(numbers);
	}

	/**
	 * Turns into NumberGreaterThan on the same values and clause: <= 3 becomes > 3, covering every
	 * number the original rejects.
	 */
	@Override
	public Function asNegation() {
		return new NumberGreaterThan(this.getParameterValues()).setClause(getClause());
	}
	
	@Override
	public FunctionName getFunctionName() {
		return FunctionName.LESS_OR_EQUALS;
	}
}
