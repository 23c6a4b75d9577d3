/*
 * Builds the options document for a MongoDB $unwind stage and adds the leading "$" that field
 * paths need when the caller leaves it out.
 */
package com.zenretor.product.db;

import com.mongodb.BasicDBObject;

public class Unwind {
	
	BasicDBObject dbUnwind = new BasicDBObject();

	public Unwind path(String unwindPath) {
		// For example, "items" becomes "$items" and "$items" is kept as is. A null path throws
		// NullPointerException.
		if(!unwindPath.startsWith("$"))
			unwindPath = "$"+unwindPath;
		dbUnwind.append("path", unwindPath);
		return this;
	}

	public Unwind preserveNullAndEmptyArray(boolean preserve) {
		dbUnwind.append("preserveNullAndEmptyArrays", preserve);
		return this;
	}

	public BasicDBObject get() {
		return dbUnwind;
	}
}
