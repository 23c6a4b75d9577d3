/*
 * Converts between an external value representation T and DMN objects. Each to method reads one T
 * into a specific DMN object kind. Each from method turns a DMN object back into a plain Object;
 * numbers get their metric, lists their element type and composites their slot type. The DmnType
 * being converted picks the pair to use: toDmnObject asks the type, and the type calls back the
 * matching method here.
 */
package com.zenvolor.dmn.data.type;

import com.zenvolor.dmn.data.DmnComposite;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnEnumeration;
import com.zenvolor.dmn.data.basic.DmnList;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.dmn.data.calendric.DmnDate;
import com.zenvolor.dmn.data.calendric.DmnDateTime;
import com.zenvolor.dmn.data.calendric.DmnTime;
import com.zenvolor.dmn.data.numeric.DmnNumber;

public abstract class DmnConverter<T> {
	
	public abstract Object fromDmnBoolean(DmnBoolean booleanValue);
	
	public abstract Object fromDmnNumber(DmnNumber numberValue, DmnNumberMetric metric);
	
	public abstract Object fromDmnString(DmnString stringValue);
	
	public abstract Object fromDmnDateTime(DmnDateTime dateTimeValue);
	
	public abstract Object fromDmnTime(DmnTime timeValue);
	
	public abstract Object fromDmnDate(DmnDate dateValue);
	
	public abstract Object fromDmnEnumeration(DmnEnumeration enumerationValue);
	
	public abstract Object fromDmnList(DmnList listValue, DmnType elementType);
	
	public abstract Object fromDmnComposite(DmnComposite compositeValue, DmnCompositeType type);
	
	public abstract DmnBoolean toDmnBoolean(T booleanValue);
	
	public abstract DmnNumber toDmnNumber(T numberValue);
	
	public abstract DmnString toDmnString(T stringValue);
	
	public abstract DmnDateTime toDmnDateTime(T dateTimeValue);
	
	public abstract DmnDate toDmnDate(T dateValue);
	
	public abstract DmnTime toDmnTime(T timeValue);
	
	public abstract DmnEnumeration toDmnEnumeration(T enumerationValue, DmnEnumerationType type);
	
	public abstract DmnList toDmnList(T listValue, DmnType elementType);
	
	public abstract DmnComposite toDmnComposite(T compositeValue, DmnCompositeType type);
	
	/**
	 * After the type-specific conversion, stamps the type on the result, so the returned object
	 * carries the type it was read as. A null result from toDmn would throw here.
	 */
	public DmnObject toDmnObject(T value, DmnType type) {
		DmnObject result = type.toDmn(this, value);
		result.setDmnType(type);
		return result;
	}
}
