/*
 * A list function named NOT_CONTAINS_ANY; its three constructors pass the parameters to Function
 * unchanged, whether given as a list of values, wrapped values or raw items.
 */
package com.zenvolor.dmn.functions.list;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;

import java.util.List;

public class ListNotContainsAny<T> extends Function<T> {
	public ListNotContainsAny(List<Value<T>> parameters) {
		super(parameters);
	}

	public ListNotContainsAny(Value<T>... parameters) {
		super(parameters);
	}

	public ListNotContainsAny(T... parameters) {
		super(parameters);
	}
	
	@Override
	public FunctionName getFunctionName() {
		return FunctionName.NOT_CONTAINS_ANY;
	}
}
