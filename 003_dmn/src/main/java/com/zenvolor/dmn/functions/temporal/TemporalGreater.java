/*
 * Temporal condition holding a single partial date or time operand that reports
 * FunctionName.GREATER_THAN. TemporalFunction.withOperator produces it for the GREATER operator,
 * carrying over the operand and clause.
 */
package com.zenvolor.dmn.functions.temporal;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import org.joda.time.ReadablePartial;

public class TemporalGreater extends TemporalValueFunction {

	public TemporalGreater(Value<ReadablePartial> instant) {
		super(instant);
	}
	
	public TemporalGreater(ReadablePartial value) {
		super(value);
	}
	
	public TemporalGreater(DmnItemDefinition reference) {
		super(reference);
	}

	@Override
	public FunctionName getFunctionName() {
		return FunctionName.GREATER_THAN;
	}

}
