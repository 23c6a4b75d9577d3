/*
 * A numeric function named NOT_EQUALS, built from one number, a wrapped value or a list of values;
 * it declares no negation of its own.
 */
package com.zenvolor.dmn.functions.number;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.FunctionName;

import java.util.List;

public class NumberNotEquals extends NumberFunction {

	public NumberNotEquals(Value<Double> number) {
		super(number);
	}

	public NumberNotEquals(Double value) {
		super(value);
	}

	public NumberNotEquals(List<Value<Double>> numbers) {
		super(numbers);
	}

	@Override
	public FunctionName getFunctionName() {
		return FunctionName.NOT_EQUALS;
	}

}
