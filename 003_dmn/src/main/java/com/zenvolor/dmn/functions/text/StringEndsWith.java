/*
 * Text condition identified as FunctionName.ENDS_WITH. Its operands can be supplied as a list of
 * Values, a plain string, an item-definition reference or a single Value.
 */
package com.zenvolor.dmn.functions.text;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import java.util.List;

public class StringEndsWith extends StringFunction {

	public StringEndsWith(List<Value<String>> parameters) {
		super(parameters);
	}
	
	public StringEndsWith(String value) {
		super(value);
	}
	
	public StringEndsWith(DmnItemDefinition reference) {
		super(reference);
	}
	
	public StringEndsWith(Value<String> parameter) {
		super(parameter);
	}
	
	@Override
	public FunctionName getFunctionName() {
		return FunctionName.ENDS_WITH;
	}

}
