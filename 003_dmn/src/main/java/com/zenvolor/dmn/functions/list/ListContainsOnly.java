/*
 * A list function named CONTAINS_ONLY; each of its three constructors forwards the parameters to
 * Function, whether they arrive as a list of values, wrapped values or raw items.
 */
package com.zenvolor.dmn.functions.list;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;

import java.util.List;

public class ListContainsOnly<T> extends Function<T> {
	public ListContainsOnly(List<Value<T>> parameters) {
		super(parameters);
	}

	public ListContainsOnly(Value<T>... parameters) {
		super(parameters);
	}

	public ListContainsOnly(T... parameters) {
		super(parameters);
	}

	@Override
	public FunctionName getFunctionName() {
		return FunctionName.CONTAINS_ONLY;
	}

}
