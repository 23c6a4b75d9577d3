/*
 * A list function named NOT_ELEMENT_OF; each of its three constructors hands a list of values,
 * wrapped values or raw items to Function as the parameters.
 */
package com.zenvolor.dmn.functions.list;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;

import java.util.List;

public class ListNotElementOf<T> extends Function<T> {

	public ListNotElementOf(List<Value<T>> parameters) {
		super(parameters);
	}

	public ListNotElementOf(Value<T>... parameters) {
		super(parameters);
	}

	public ListNotElementOf(T... parameters) {
		super(parameters);
	}

	@Override
	public FunctionName getFunctionName() {
		return FunctionName.NOT_ELEMENT_OF;
	}
}
