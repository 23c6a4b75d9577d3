/*
 * A wildcard composite of a known composite type: resolving any member name looks up that member's
 * type and returns the type's wildcard object.
 */
package com.zenvolor.dmn.data.wildcards;

import com.zenvolor.dmn.data.DmnComposite;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.type.DmnCompositeType;

public class DmnAnyComposite extends DmnAnyObject implements DmnComposite {
	
	private DmnCompositeType type;
	
	public DmnAnyComposite(DmnCompositeType type) {
		this.type = type;
	}

	@Override
	public DmnObject resolveFully(String msgName) {
		return type.resolve(msgName).createWildcardObject();
	}
	
	/**
	 * Same as resolveFully: a wildcard has no partial data to keep.
	 */
	@Override
	public DmnObject resolvePartially(String msgName) {
		return type.resolve(msgName).createWildcardObject();
	}

}
