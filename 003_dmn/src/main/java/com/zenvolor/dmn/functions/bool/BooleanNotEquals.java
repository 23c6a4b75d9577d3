/*
 * Tags a Boolean function with NOT_EQUALS and forwards every constructor argument unchanged to
 * BooleanFunction.
 */
package com.zenvolor.dmn.functions.bool;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import java.util.List;

/**
 * Boolean inequality test; its negation is a BooleanEquals.
 */
public class BooleanNotEquals extends BooleanFunction 
{
	public BooleanNotEquals(Boolean value) {
		super(value);
	}

	public BooleanNotEquals(DmnItemDefinition reference){
		super(reference);
	}
	
	public BooleanNotEquals(List<Value<Boolean>> values) {
		super(values);
	}

	public BooleanNotEquals(Value<Boolean> value) {
		super(value);
	}
	
	@Override
	public FunctionName getFunctionName() {
		return FunctionName.NOT_EQUALS;
	}

	@Override
	public Function asNegation() {
		// Overrides the inherited negation, which would otherwise return another BooleanNotEquals;
		// the new object gets the same parameter values and the same clause as this one.
		return new BooleanEquals(getParameterValues()).setClause(getClause());
	}
}
