/*
 * Answers whether an expression is an interval, looking through any number of negations;
 * not(not([1..5])) is true.
 */
package com.zenvolor.dmn.utils.factories;

import com.zenvolor.dmn.expr.DmnIntervalExpression;
import com.zenvolor.dmn.expr.DmnNegationExpression;

public class RangeExpressionChecker extends DefaultExpressionFactory<Boolean> {


	@Override
	protected Boolean getDefaultReturnValue() {
		return false;
	}

	@Override
	public Boolean visit(DmnIntervalExpression expression) {
		return true;
	}
	
	@Override
	public Boolean visit(DmnNegationExpression expression) {
		return expression.getNegatedExpression().accept(this);
	}
}
