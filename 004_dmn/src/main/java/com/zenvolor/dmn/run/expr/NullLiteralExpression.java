/*
 * Null literal: eval returns a new DmnNull on every call.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnNull;

public class NullLiteralExpression extends AbstractSimpleValueExpression {

	@Override
	public DmnNull eval() {
		return new DmnNull();
	}

}
