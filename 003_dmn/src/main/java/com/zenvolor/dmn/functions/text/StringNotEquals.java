/*
 * Mirrors StringEquals for the inequality test, reporting NOT_EQUALS and passing each constructor
 * argument unchanged to StringFunction.
 */
package com.zenvolor.dmn.functions.text;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import java.util.List;

public class StringNotEquals extends StringFunction {

	public StringNotEquals(List<Value<String>> parameters) {
		super(parameters);
	}
	
	public StringNotEquals(String value) {
		super(value);
	}
	
	public StringNotEquals(DmnItemDefinition reference) {
		super(reference);
	}

	public StringNotEquals(Value<String> parameter) {
		super(parameter);
	}
	
	@Override
	public FunctionName getFunctionName() {
		return FunctionName.NOT_EQUALS;
	}

	@Override
	public StringFunction asNegation() {
		// Builds an equality test from the same parameter values and then copies the clause, so
		// negating twice yields a not-equals test with matching parameters and clause.
		StringEquals ret = new StringEquals(this.getParameterValues());
		ret.setClause(getClause());
		return ret;
	}
	
}
