package com.zenvolor.dmn.functions.list;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;

import java.util.List;

/**
 * Paired with ListEquals by asNegation in both directions.
 */
public class ListNotEquals<T> extends Function<T> {
	public ListNotEquals(List<Value<T>> parameters) {
		super(parameters);
	}

	public ListNotEquals(Value<T>... parameters) {
		super(parameters);
	}

	public ListNotEquals(T... parameters) {
		super(parameters);
	}

	@Override
	public FunctionName getFunctionName() {
		return FunctionName.NOT_EQUALS;
	}
	
	@Override
	public Function<T> asNegation() {
		// Mirrors ListEquals.asNegation, so negating twice returns an equals function with the
		// same parameter values and clause.
		return new ListEquals<T>(this.getParameterValues()).setClause(getClause());
	}
}
