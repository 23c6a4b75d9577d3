/*
 * Time type. Its null value is a DmnTime holding a null string, and conversions use the
 * converter's time methods.
 */
package com.zenvolor.dmn.data.type;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.calendric.DmnCalendricRange;
import com.zenvolor.dmn.data.calendric.DmnTime;

public class DmnTimeType extends DmnPrimitiveType {

	/**
	 * Uses the same all-dates range as the date types.
	 */
	@Override
	public DmnObject createWildcardObject() {
		return DmnCalendricRange.allDates();
	}

	@Override
	public DmnObject createNullValueObject() {
		String nullValue = null;
		return new DmnTime(nullValue);
	}

	@Override
	public DmnObject toDmn(DmnConverter converter, Object value) {
		return converter.toDmnTime(value);
	}
	
	@Override
	public Object fromDmn(DmnConverter converter, DmnObject value) {
		return converter.fromDmnTime((DmnTime)value);
	}
}
