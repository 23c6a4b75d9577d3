/*
 * A list function named ELEMENT_OF; its three constructors pass a list of values, wrapped values
 * or raw items straight to Function as the parameters.
 */
package com.zenvolor.dmn.functions.list;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;

import java.util.List;

public class ListElementOf<T> extends Function<T> {

	public ListElementOf(List<Value<T>> parameters) {
		super(parameters);
	}

	public ListElementOf(Value<T>... parameters) {
		super(parameters);
	}

	public ListElementOf(T... parameters) {
		super(parameters);
	}

	@Override
	public FunctionName getFunctionName() {
		return FunctionName.ELEMENT_OF;
	}
}
