/*
 * A numeric function named GREATER_THAN, built from one number, a wrapped value or a list of
 * values.
 */
package com.zenvolor.dmn.functions.number;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;

import java.util.List;

public class NumberGreaterThan extends NumberFunction {
	public NumberGreaterThan(Value<Double> number) {
		super(number);
	}

	public NumberGreaterThan(Double number) {
		super(number);
	}

	public NumberGreaterThan(List<Value<Double>> numbers) {
		super(numbers);
	}

	/**
	 * Turns into NumberLessOrEqual on the same values and clause: > 3 becomes <= 3, covering every
	 * number the original rejects.
	 */
	@Override
	public Function asNegation() {
		return new NumberLessOrEqual(this.getParameterValues()).setClause(getClause());
	}
	
	@Override
	public FunctionName getFunctionName() {
		return FunctionName.GREATER_THAN;
	}
}
