/*
 * Default wildcard for types: a fresh DmnAnyObject, which subclasses may replace with a narrower
 * one.
 */
package com.zenvolor.dmn.data.type;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.wildcards.DmnAnyObject;

public abstract class DmnAbstractType implements DmnType {

	@Override
	public DmnObject createWildcardObject() {
		return new DmnAnyObject();
	}

}
