/*
 * Primitive types supply their own null value object, which replaces any result that reports
 * isNull().
 */
package com.zenvolor.dmn.data.type;

import com.zenvolor.dmn.data.DmnObject;

public abstract class DmnPrimitiveType extends DmnAbstractType {
	
	public abstract DmnObject createNullValueObject();
	
	@Override
	public DmnObject replaceNullObjectsWithNullValues(DmnObject unprocessedResult) {
		// Non-null results pass through unchanged.
		return unprocessedResult.isNull() ? createNullValueObject() : unprocessedResult;
	}
	
}
