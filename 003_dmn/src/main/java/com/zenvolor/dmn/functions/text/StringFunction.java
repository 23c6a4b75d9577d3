/*
 * Base for text conditions whose constructors all end in the Function constructor with String
 * Values as parameters.
 */
package com.zenvolor.dmn.functions.text;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import java.util.List;

public abstract class StringFunction extends Function<String> {
	
	public StringFunction() {
		super();
	}
	
	public StringFunction(List<Value<String>> parameters) {
		// The list is copied into an array for the varargs super constructor, so an empty list
		// gives a function with no parameters.
		super(parameters.toArray(new Value[parameters.size()]));
	}
	
	public StringFunction(String value) {
		// Plain strings are wrapped in a Value and routed through the single-Value constructor,
		// the same path item-definition references take.
		this(new Value<String>(value));
	}
	
	public StringFunction(DmnItemDefinition reference) {
		this(new Value<String>(reference));
	}

	public StringFunction(Value<String> parameter) {
		super(parameter);
	}
	
}
