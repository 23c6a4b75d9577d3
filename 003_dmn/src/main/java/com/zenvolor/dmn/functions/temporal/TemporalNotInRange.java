/*
 * Temporal condition over a range of partial dates or times that reports
 * FunctionName.NOT_IN_RANGE.
 */
package com.zenvolor.dmn.functions.temporal;

import com.zenvolor.dmn.datatypes.Range;
import com.zenvolor.dmn.datatypes.RangeFactory;
import com.zenvolor.dmn.functions.FunctionName;

import org.joda.time.ReadablePartial;

public class TemporalNotInRange extends TemporalRangeFunction {

	public TemporalNotInRange(Range<ReadablePartial> range) {
		super(range);
	}
	
	/**
	 * Builds the range with RangeFactory.getClosedRange, with from as the left bound and to as the
	 * right.
	 */
	public TemporalNotInRange(ReadablePartial from, ReadablePartial to) {
		super(RangeFactory.getClosedRange(from, to));
	}

	@Override
	public FunctionName getFunctionName() {
		return FunctionName.NOT_IN_RANGE;
	}

}
