/*
 * A list function named CONTAINS; its three constructors hand the parameters to Function as a list
 * of values, as wrapped values or as raw items.
 */
package com.zenvolor.dmn.functions.list;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;

import java.util.List;

public class ListContains<T> extends Function<T> {
	public ListContains(List<Value<T>> parameters) {
		super(parameters);
	}

	public ListContains(Value<T>... parameters) {
		super(parameters);
	}

	public ListContains(T... parameters) {
		super(parameters);
	}

	@Override
	public FunctionName getFunctionName() {
		return FunctionName.CONTAINS;
	}
}
