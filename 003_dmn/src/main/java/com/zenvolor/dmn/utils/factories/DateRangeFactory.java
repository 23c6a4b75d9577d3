/*
 * A range factory for dates that passes BaseLocalUtil's MIN_DATE and MAX_DATE to the
 * GenericRangeFactory constructor.
 */
package com.zenvolor.dmn.utils.factories;

import com.zenvolor.dmn.utils.BaseLocalUtil;

import org.joda.time.ReadablePartial;

public class DateRangeFactory extends GenericRangeFactory<ReadablePartial> {

	public DateRangeFactory() {
		super(BaseLocalUtil.MIN_DATE, BaseLocalUtil.MAX_DATE);
	}
	
}
