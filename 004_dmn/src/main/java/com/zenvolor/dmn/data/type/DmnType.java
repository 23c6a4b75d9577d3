/*
 * Contract for every DMN type: it supplies a wildcard value, replaces null results with typed null
 * values, and converts through a DmnConverter.
 */
package com.zenvolor.dmn.data.type;

import com.zenvolor.dmn.data.DmnObject;

public interface DmnType {

	public DmnObject createWildcardObject();
	
	public DmnObject replaceNullObjectsWithNullValues(DmnObject result);
	
	public DmnObject toDmn(DmnConverter converter, Object value);
	
	public Object fromDmn(DmnConverter converter, DmnObject value);

}
