/*
 * Temporal condition holding one partial date or time operand that reports
 * FunctionName.NOT_EQUALS. withOperator replaces it only for the four ordering operators and
 * otherwise returns it unchanged.
 */
package com.zenvolor.dmn.functions.temporal;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import org.joda.time.ReadablePartial;

public class TemporalNotEquals extends TemporalValueFunction {
	
	public TemporalNotEquals(Value<ReadablePartial> instant) {
		super(instant);
	}
	
	public TemporalNotEquals(ReadablePartial baseLocal) {
		super(baseLocal);
	}
	
	public TemporalNotEquals(DmnItemDefinition reference) {
		super(reference);
	}
	
	@Override
	public FunctionName getFunctionName() {
		return FunctionName.NOT_EQUALS;
	}

}
