/*
 * Temporal condition holding a single partial date or time operand that reports
 * FunctionName.LESS_THAN. TemporalFunction.withOperator produces it for the LESS operator, keeping
 * the operand and clause.
 */
package com.zenvolor.dmn.functions.temporal;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import org.joda.time.ReadablePartial;

public class TemporalLess extends TemporalValueFunction {

	public TemporalLess(Value<ReadablePartial> instant) {
		super(instant);
	}
	
	public TemporalLess(ReadablePartial value) {
		super(value);
	}
	
	public TemporalLess(DmnItemDefinition reference) {
		super(reference);
	}

	@Override
	public FunctionName getFunctionName() {
		return FunctionName.LESS_THAN;
	}
	
}
