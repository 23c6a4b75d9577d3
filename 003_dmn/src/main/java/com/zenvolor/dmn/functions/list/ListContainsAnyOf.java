/*
 * A list function named CONTAINS_ANY_OF; its three constructors pass the parameters on to Function
 * unchanged, whether given as a list of values, wrapped values or raw items.
 */
package com.zenvolor.dmn.functions.list;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;

import java.util.List;

public class ListContainsAnyOf<T> extends Function<T> {
	
	public ListContainsAnyOf(List<Value<T>> parameters) {
		super(parameters);
	}
	
	public ListContainsAnyOf(Value<T>... parameters) {
		super(parameters);
	}
	
	public ListContainsAnyOf(T... parameters) {
		super(parameters);
	}

	@Override
	public FunctionName getFunctionName() {
		return FunctionName.CONTAINS_ANY_OF;
	}
	
}
