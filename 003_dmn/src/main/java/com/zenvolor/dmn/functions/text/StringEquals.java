/*
 * Models a string equality test. The four constructors pass a value list, a single literal, an
 * item definition reference or a single value straight to StringFunction. The test reports itself
 * as EQUALS, and its negation is a StringNotEquals.
 */
package com.zenvolor.dmn.functions.text;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import java.util.List;

public class StringEquals extends StringFunction {

	public StringEquals(List<Value<String>> parameters) {
		super(parameters);
	}
	
	public StringEquals(String value) {
		super(value);
	}
	
	public StringEquals(DmnItemDefinition reference) {
		super(reference);
	}

	public StringEquals(Value<String> parameter) {
		super(parameter);
	}
	
	@Override
	public FunctionName getFunctionName() {
		return FunctionName.EQUALS;
	}

	@Override
	public StringFunction asNegation() {
		// Negation builds a not-equals test with the same parameters and clause, so
		// A.asNegation().asNegation() tests again for equality.
		StringNotEquals ret = new StringNotEquals(this.getParameterValues());
		ret.setClause(getClause());
		return ret;
	}
	
}
