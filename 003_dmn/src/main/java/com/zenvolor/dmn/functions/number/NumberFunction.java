/*
 * Base for the numeric comparison functions, whose parameters are Double values.
 */
package com.zenvolor.dmn.functions.number;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.expr.types.ComparisonOperator;
import com.zenvolor.dmn.functions.Function;

import java.util.List;

/**
 * <p>A number function can be one of the <, <=, >, >= or = are the 
 * functions used in ranges.</p>
 * 
 */
public abstract class NumberFunction extends Function<Double> {

	protected NumberFunction(Value<Double> parameters) {
		super(parameters);
	}
	
	/**
	 * Sets no parameters; the RangeFunction constructor relies on this implicitly and keeps its
	 * range in a field instead.
	 */
	protected NumberFunction() {
	}
	
	public NumberFunction(Double number) {
		this(new Value<Double>(number));
	}
	

	/**
	 * The list is copied into an array so that it reaches the array constructor of Function.
	 */
	public NumberFunction(List<Value<Double>> numbers) {
		super(numbers.toArray(new Value[numbers.size()]));
	}
	
	/**
	 * Swaps this function for the comparison subclass that matches the operator, keeping the
	 * parameter values and the clause; for example, an equals function on 5.0 with GREATER yields
	 * a greater-than function on 5.0 in the same clause.
	 */
	@Override
	public Function withOperator(ComparisonOperator operator) {
		NumberFunction function = null;
		switch (operator) {
		case GREATER_OR_EQUAL: 
			function = new NumberGreaterOrEqual(getParameterValues());
			break;
		case GREATER: 
			function = new NumberGreaterThan(getParameterValues());
			break;
		case LESS_OR_EQUAL: 
			function = new NumberLessOrEqual(getParameterValues());
			break;
		case LESS:
			function = new NumberLessThan(getParameterValues());
			break;
		// Any operator not listed above leaves the function unchanged and returns this same
		// object.
		default:
			return this;
		}
		return function.setClause(this.getClause());
	}

}
