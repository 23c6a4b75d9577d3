/*
 * Text condition identified as FunctionName.NOT_CONTAINS. Its operands can be supplied as a list
 * of Values, a plain string, an item-definition reference or a single Value.
 */
package com.zenvolor.dmn.functions.text;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import java.util.List;

public class StringNotContains extends StringFunction {
	
	public StringNotContains(List<Value<String>> parameters) {
		super(parameters);
	}
	
	public StringNotContains(String value) {
		super(value);
	}
	
	public StringNotContains(DmnItemDefinition reference) {
		super(reference);
	}

	public StringNotContains(Value<String> parameter) {
		super(parameter);
	}
	
	@Override
	public FunctionName getFunctionName() {		
		return FunctionName.NOT_CONTAINS;
	}

}
