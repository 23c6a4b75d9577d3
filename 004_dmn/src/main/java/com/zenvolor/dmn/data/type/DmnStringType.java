/*
 * String type. Its null value is a DmnString wrapping null, and conversions use the converter's
 * string methods.
 */
package com.zenvolor.dmn.data.type;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnString;

public class DmnStringType extends DmnPrimitiveType {

	@Override
	public DmnObject createNullValueObject() {
		return new DmnString(null);
	}

	@Override
	public DmnObject toDmn(DmnConverter converter, Object value) {
		return converter.toDmnString(value);
	}
	
	@Override
	public Object fromDmn(DmnConverter converter, DmnObject value) {
		return converter.fromDmnString((DmnString)value);
	}
}
