/*
 * Hierarchy type. It holds a resolver that turns a list of slot ids into names, and its null value
 * is an empty DmnHierarchy. It has no DmnConverter support: both conversion directions throw
 * UnsupportedOperationException.
 */
package com.zenvolor.dmn.data.type;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnHierarchy;

import java.util.List;

public class DmnHierarchyType extends DmnPrimitiveType {

	/**
	 * Maps a list of slots to a list of names, one call per path.
	 */
	public interface DmnHierarchyNameResolver {
		
		List<String> resolveName(List<String> slots);
		
	}
	
	private DmnHierarchyNameResolver resolver;
	
	public DmnHierarchyType(DmnHierarchyNameResolver resolver) {
		this.resolver = resolver;
	}
	
	@Override
	public DmnObject createNullValueObject() {
		return nullValueObject();
	}

	/**
	 * Static, so callers can get a null hierarchy without a type instance.
	 */
	public static DmnObject nullValueObject() {
		return new DmnHierarchy();
	}

	@Override
	public DmnObject toDmn(DmnConverter converter, Object value) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Object fromDmn(DmnConverter converter, DmnObject value) {
		throw new UnsupportedOperationException();
	}

	public List<String> resolveName(List<String> slots) {
		return resolver.resolveName(slots);
	}
	
}
