/*
 * Temporal condition that compares against one partial date or time operand and reports
 * FunctionName.EQUALS. Its three constructors differ only in how that operand is supplied.
 */
package com.zenvolor.dmn.functions.temporal;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import org.joda.time.ReadablePartial;

public class TemporalEquals extends TemporalValueFunction {

	public TemporalEquals(Value<ReadablePartial> instant) {
		super(instant);
	}
	
	public TemporalEquals(ReadablePartial instant) {
		super(instant);
	}
	
	public TemporalEquals(DmnItemDefinition reference) {
		super(reference);
	}
	
	@Override
	public FunctionName getFunctionName() {
		return FunctionName.EQUALS;
	}

}
