package com.zenvolor.dmn.utils.factories;

import com.zenvolor.dmn.utils.BaseLocalUtil;

import org.joda.time.ReadablePartial;

/**
 * Creates a temporal range object out of a DmnExpression.
 */
public class TimeRangeFactory extends GenericRangeFactory<ReadablePartial> {

	public TimeRangeFactory() {
		// Bounded by the utility's minimum and maximum times, not by null, so open sides still
		// compare against real values.
		super(BaseLocalUtil.MIN_TIME, BaseLocalUtil.MAX_TIME);
	}

}
