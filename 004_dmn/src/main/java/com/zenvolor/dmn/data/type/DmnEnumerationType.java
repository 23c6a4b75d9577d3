/*
 * Enumeration type. It carries a resolver that maps between an enumeration id and its name, and it
 * passes itself to the converter so the converter can use that mapping.
 */
package com.zenvolor.dmn.data.type;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnEnumeration;

public class DmnEnumerationType extends DmnPrimitiveType {

	/**
	 * Two-way lookup between an enumeration id and its name.
	 */
	public interface DmnEnumNameResolver {
		
		String resolveName(String id);
		
		String resolveId(String name);
	}
	
	private DmnEnumNameResolver resolver;
	
	public DmnEnumerationType(DmnEnumNameResolver resolver) {
		this.resolver = resolver;
	}
	
	@Override
	public DmnObject createNullValueObject() {
		return nullValueObject();
	}

	/**
	 * Static, so a null enumeration can be built without a type instance. It holds a null id and
	 * an empty name.
	 */
	public static DmnObject nullValueObject() {
		String nullValue = null;
		String name = "";
		return new DmnEnumeration(nullValue, name);
	}

	@Override
	public DmnObject toDmn(DmnConverter converter, Object value) {
		return converter.toDmnEnumeration(value, this);
	}
	
	/**
	 * The cast assumes the value is a DmnEnumeration.
	 */
	@Override
	public Object fromDmn(DmnConverter converter, DmnObject value) {
		return converter.fromDmnEnumeration((DmnEnumeration)value);
	}

	public String resolveName(String id) {
		return resolver.resolveName(id);
	}
	
	public String resolveId(String name) {
		return resolver.resolveId(name);
	}
}
