/*
 * Base for conditions on partial dates and times. withOperator swaps a condition for the ordering
 * subclass that matches an operator, keeping the first operand and the clause of the current
 * condition.
 */
package com.zenvolor.dmn.functions.temporal;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.expr.types.ComparisonOperator;
import com.zenvolor.dmn.functions.Function;

import org.joda.time.ReadablePartial;

public abstract class TemporalFunction extends Function<ReadablePartial> {	
	
	public TemporalFunction(Value<ReadablePartial>... parameters) {
		super(parameters);
	}
	
	@Override
	public Function withOperator(ComparisonOperator operator) {
		Function function;
		
		switch (operator) {
			case GREATER:
				function = new TemporalGreater(this.getParameterValues().get(0));
				break;
			case GREATER_OR_EQUAL:
				function = new TemporalGreaterOrEqual(this.getParameterValues().get(0));
				break;
			case LESS:
				function = new TemporalLess(this.getParameterValues().get(0));
				break;
			case LESS_OR_EQUAL:
				function = new TemporalLessOrEqual(this.getParameterValues().get(0));
				break;
			// Any operator outside the four ordering ones returns this same instance, so its
			// clause stays as it is and nothing new is built.
			default:
				return this;
		}
		
		// The replacement is built without a clause, so the current clause is copied onto it.
		// Parameter 0 must exist for the four cases above.
		return function.setClause(this.getClause());
	}
}
