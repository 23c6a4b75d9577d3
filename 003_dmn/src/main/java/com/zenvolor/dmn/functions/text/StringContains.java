/*
 * Text condition identified as FunctionName.CONTAINS. Its operands can be supplied as a list of
 * Values, a plain string, an item-definition reference or a single Value.
 */
package com.zenvolor.dmn.functions.text;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import java.util.List;

public class StringContains extends StringFunction {
	
	public StringContains(List<Value<String>> parameters) {
		super(parameters);
	}
	
	public StringContains(String value) {
		super(value);
	}
	
	public StringContains(DmnItemDefinition reference) {
		super(reference);
	}

	public StringContains(Value<String> parameter) {
		super(parameter);
	}
	
	@Override
	public FunctionName getFunctionName() {		
		return FunctionName.CONTAINS;
	}
	
}
