/*
 * Type built from named slots, each of which resolves to its own slot type.
 */
package com.zenvolor.dmn.data.type;

import java.util.Collection;

public interface DmnCompositeType extends DmnType {
	
	DmnType resolve(String slotName);
	
	boolean canResolve(String slotName);
	
	Collection<String> slotKeys();
}
