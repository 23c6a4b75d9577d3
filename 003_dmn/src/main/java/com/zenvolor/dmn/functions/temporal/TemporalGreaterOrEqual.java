/*
 * Temporal condition holding a single partial date or time operand that reports
 * FunctionName.GREATER_OR_EQUALS. TemporalFunction.withOperator produces it for GREATER_OR_EQUAL,
 * carrying over the operand and clause.
 */
package com.zenvolor.dmn.functions.temporal;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import org.joda.time.ReadablePartial;

public class TemporalGreaterOrEqual extends TemporalValueFunction {

	public TemporalGreaterOrEqual(Value<ReadablePartial> instant) {
		super(instant);
	}
	
	public TemporalGreaterOrEqual(ReadablePartial value) {
		super(value);
	}
	
	public TemporalGreaterOrEqual(DmnItemDefinition reference) {
		super(reference);
	}

	@Override
	public FunctionName getFunctionName() {
		return FunctionName.GREATER_OR_EQUALS;
	}

}
