/*
 * Boolean type. Its wildcard is a variable boolean holding both TRUE and FALSE, its null value is
 * a DmnBoolean wrapping null, and conversions use the converter's boolean methods.
 */
package com.zenvolor.dmn.data.type;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.variable.DmnVariableBoolean;

public class DmnBooleanType extends DmnPrimitiveType {

	@Override
	public DmnLogical createWildcardObject() {
		return new DmnVariableBoolean(DmnBoolean.TRUE, DmnBoolean.FALSE);
	}

	@Override
	public DmnObject createNullValueObject() {
		return new DmnBoolean(null);
	}

	@Override
	public DmnBoolean toDmn(DmnConverter converter, Object value) {
		return converter.toDmnBoolean(value);
	}
	
	/**
	 * The cast assumes the value is a DmnBoolean; any other object throws ClassCastException.
	 */
	@Override
	public Object fromDmn(DmnConverter converter, DmnObject value) {
		return converter.fromDmnBoolean((DmnBoolean)value);
	}
	
}
