/*
 * A range factory for date-times that passes BaseLocalUtil's MIN_DATE_TIME and MAX_DATE_TIME to
 * the GenericRangeFactory constructor.
 */
package com.zenvolor.dmn.utils.factories;

import com.zenvolor.dmn.utils.BaseLocalUtil;

import org.joda.time.ReadablePartial;

public class DateTimeRangeFactory extends GenericRangeFactory<ReadablePartial> {

	public DateTimeRangeFactory() {
		super(BaseLocalUtil.MIN_DATE_TIME, BaseLocalUtil.MAX_DATE_TIME);
	}
	
}
