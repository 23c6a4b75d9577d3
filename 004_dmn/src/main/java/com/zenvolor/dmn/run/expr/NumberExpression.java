/*
 * Numeric literal: it wraps a DmnNumber, given directly or built from a double or an int, and
 * returns that same object from eval.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.numeric.DmnNumber;

public class NumberExpression extends AbstractSimpleValueExpression {
	
	private DmnNumber number;

	public NumberExpression(DmnNumber aNumber) {
		number = aNumber;
	}

	@Override
	DmnObject eval() {
		return number;
	}

	public static NumberExpression fromDouble(double aNumber) {
		return new NumberExpression(new DmnNumber(aNumber));
	}
	
	public static NumberExpression fromInt(int aNumber) {
		return new NumberExpression(new DmnNumber(aNumber));
	}
	

}
