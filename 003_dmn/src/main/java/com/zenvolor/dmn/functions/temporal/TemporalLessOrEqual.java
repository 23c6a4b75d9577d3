/*
 * Temporal condition holding a single partial date or time operand that reports
 * FunctionName.LESS_OR_EQUALS. TemporalFunction.withOperator produces it for LESS_OR_EQUAL,
 * carrying over the operand and clause.
 */
package com.zenvolor.dmn.functions.temporal;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import org.joda.time.ReadablePartial;

public class TemporalLessOrEqual extends TemporalValueFunction {
	
	public TemporalLessOrEqual(Value<ReadablePartial> instant) {
		super(instant);
	}
	
	public TemporalLessOrEqual(ReadablePartial value) {
		super(value);
	}
	
	public TemporalLessOrEqual(DmnItemDefinition reference) {
		super(reference);
	}

	@Override
	public FunctionName getFunctionName() {
		return FunctionName.LESS_OR_EQUALS;
	}

}
