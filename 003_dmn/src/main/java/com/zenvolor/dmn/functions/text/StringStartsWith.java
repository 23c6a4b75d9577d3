/*
 * Text condition identified as FunctionName.STARTS_WITH. Its operands can be supplied as a list of
 * Values, a plain string, an item-definition reference or a single Value.
 */
package com.zenvolor.dmn.functions.text;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import java.util.List;

public class StringStartsWith extends StringFunction {

	public StringStartsWith(List<Value<String>> parameters) {
		super(parameters);
	}
	
	public StringStartsWith(String value) {
		super(value);
	}
	
	public StringStartsWith(DmnItemDefinition reference) {
		super(reference);
	}
	
	public StringStartsWith(Value<String> parameter) {
		super(parameter);
	}
	
	@Override
	public FunctionName getFunctionName() {
		return FunctionName.STARTS_WITH;
	}

}
