/*
 * Date-time type. Its wildcard is the all-dates calendric range, its null value is a DmnDateTime
 * holding a null string, and conversions use the converter's date-time methods.
 */
package com.zenvolor.dmn.data.type;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.calendric.DmnCalendricRange;
import com.zenvolor.dmn.data.calendric.DmnDateTime;

public class DmnDateTimeType extends DmnPrimitiveType {

	@Override
	public DmnObject createWildcardObject() {
		return DmnCalendricRange.allDates();
	}

	@Override
	public DmnObject createNullValueObject() {
		// The typed String local fixes which constructor overload receives null.
		String nullValue = null;
		return new DmnDateTime(nullValue);
	}

	@Override
	public DmnObject toDmn(DmnConverter converter, Object value) {
		return converter.toDmnDateTime(value);
	}
	
	@Override
	public Object fromDmn(DmnConverter converter, DmnObject value) {
		return converter.fromDmnDateTime((DmnDateTime)value);
	}
}
