/*
 * Unchecked exception whose only content is a message about an unresolvable path.
 */
package com.zenvolor.dmn.run;

public class CannotResolvePathException extends RuntimeException {

	private static final long serialVersionUID = -6193652801442919188L;

	public CannotResolvePathException(String msg) {
		super (msg);
	}
}
