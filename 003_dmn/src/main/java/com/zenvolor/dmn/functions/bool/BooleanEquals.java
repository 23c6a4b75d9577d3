/*
 * Equality test of a boolean clause value against its parameters. Each constructor hands its
 * literal, item-definition reference, single Value or Value list to BooleanFunction, which stores
 * them as the parameter values.
 */
package com.zenvolor.dmn.functions.bool;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import java.util.List;

public class BooleanEquals extends BooleanFunction
{
	public BooleanEquals(Boolean value) {
		super(value);
	}
	
	public BooleanEquals(List<Value<Boolean>> values) {
		super(values);
	}
	
	public BooleanEquals(DmnItemDefinition reference) {
		super(reference);
	}

	public BooleanEquals(Value<Boolean> value) {
		super(value);
	}

	/**
	 * Negation is inherited from BooleanFunction and yields a BooleanNotEquals over the same Value
	 * objects.
	 */
	@Override
	public FunctionName getFunctionName() {
		return FunctionName.EQUALS;
	}
}
