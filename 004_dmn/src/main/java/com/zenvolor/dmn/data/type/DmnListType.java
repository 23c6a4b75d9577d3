/*
 * List type parameterised by its element type. Its wildcard is a DmnAnyList of that element type.
 * Null handling and conversion run element by element through the element type.
 */
package com.zenvolor.dmn.data.type;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnList;
import com.zenvolor.dmn.data.wildcards.DmnAnyList;

import java.util.ArrayList;
import java.util.List;

public class DmnListType extends DmnAbstractType {
	
	private DmnType elementType;
	
	public DmnListType(DmnType elementType) {
		this.elementType = elementType;
	}

	@Override
	public DmnObject createWildcardObject() {
		return new DmnAnyList(elementType);
	}
	
	public DmnType getElementType() {
		return elementType;
	}

	/**
	 * A null list becomes DmnList.nullValueList(). Otherwise each element has its own nulls
	 * replaced by the element type, and the result is reassigned on each step because with returns
	 * the list to keep.
	 */
	@Override
	public DmnList replaceNullObjectsWithNullValues(DmnObject unprocessedResult) {
		if(unprocessedResult.isNull()) {
			return DmnList.nullValueList();
		} else {
			DmnList result = new DmnList();
			for(DmnObject object : ((DmnList)unprocessedResult)) {
				result = result.with(elementType.replaceNullObjectsWithNullValues(object));
			}
			return result;
		}
	}

	/**
	 * Same per-element replacement for a plain Java list. It builds a new ArrayList and does no
	 * null check on the list itself.
	 */
	public List<DmnObject> replaceNullObjectsWithNullValues(List<DmnObject> unprocessedResults) {
		List<DmnObject> result = new ArrayList<>();
		for(DmnObject object : unprocessedResults) {
			result.add(elementType.replaceNullObjectsWithNullValues(object));
		}
		return result;
	}

	/**
	 * Passes the element type so that the converter can convert each element.
	 */
	@Override
	public DmnList toDmn(DmnConverter converter, Object value) {
		return converter.toDmnList(value, elementType);
	}
	
	@Override
	public Object fromDmn(DmnConverter converter, DmnObject value) {
		return converter.fromDmnList((DmnList)value, elementType);
	}
}
