/*
 * Null test: matches is true for a Java null input or for one whose containsNull reports true.
 * canHandleNull tells wrappers such as NotExpression to pass null inputs through to it.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.run.Session;

public class IsNullExpression extends AbstractExpression implements SimplePositiveUnaryTestExpression {

	@Override
	public DmnObject eval(Session session) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DmnLogical matches(DmnObject anInputObject, Session session) {
		return new DmnBoolean(null == anInputObject || anInputObject.containsNull());
	}

	@Override
	public boolean canHandleNull() {
		return true;
	}

}
