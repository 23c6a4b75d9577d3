/*
 * Models a list equality check over parameter values that reports itself as EQUALS and pairs with
 * ListNotEquals, so that each can be turned into the other.
 */
package com.zenvolor.dmn.functions.list;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;

import java.util.List;

public class ListEquals<T> extends Function<T> {
	public ListEquals(List<Value<T>> parameters) {
		super(parameters);
	}

	public ListEquals(Value<T>... parameters) {
		super(parameters);
	}

	/**
	 * Accepts raw elements instead of Value wrappers, passing them straight to the Function
	 * constructor.
	 */
	public ListEquals(T... parameters) {
		super(parameters);
	}

	@Override
	public FunctionName getFunctionName() {
		return FunctionName.EQUALS;
	}
	
	@Override
	public Function<T> asNegation() {
		// Negation keeps the same parameter values and clause under NOT_EQUALS.
		return new ListNotEquals<T>(this.getParameterValues()).setClause(getClause());
	}
}
