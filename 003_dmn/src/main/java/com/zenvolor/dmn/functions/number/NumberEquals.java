/*
 * A numeric function named EQUALS; its parameters can be given as one number, a wrapped value, an
 * item definition or a list of values.
 */
package com.zenvolor.dmn.functions.number;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import java.util.List;

public class NumberEquals extends NumberFunction {

	public NumberEquals(Value<Double> number) {
		super(number);
	}

	/**
	 * The item definition is wrapped in a Value so it becomes the single parameter.
	 */
	public NumberEquals(DmnItemDefinition definition) {
		super(new Value<Double>(definition));
	}

	public NumberEquals(Double number) {
		super(number);
	}

	public NumberEquals(List<Value<Double>> numbers) {
		super(numbers);
	}
	
	@Override
	public FunctionName getFunctionName() {
		return FunctionName.EQUALS;
	}
	
	/**
	 * Carries over both the parameter values and the clause, so = 7 becomes != 7 within the same
	 * clause.
	 */
	@Override
	public Function asNegation() {
		Function ret = new NumberNotEquals(getParameterValues());
		ret.setClause(this.getClause());
		return ret;
	}

}
