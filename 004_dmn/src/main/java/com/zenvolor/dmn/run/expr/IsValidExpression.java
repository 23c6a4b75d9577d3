/*
 * Validity test: matches negates the input's containsNull. canHandleNull is true, so NotExpression
 * forwards null inputs to it rather than answering for it.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.run.Session;

public class IsValidExpression extends AbstractExpression implements SimplePositiveUnaryTestExpression {

	@Override
	public DmnObject eval(Session session) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DmnLogical matches(DmnObject anInputObject, Session session) {
		return new DmnBoolean(!anInputObject.containsNull());
	}

	@Override
	public boolean canHandleNull() {
		return true;
	}

}
