/*
 * Tells whether an expression is an interval, looking through negations. A negation is judged by
 * the expression it negates, so a negated interval, even one negated twice, is true. Every other
 * inherited visit returns the false default.
 */
package com.zenvolor.dmn.utils.checkers;

import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.DmnIntervalExpression;
import com.zenvolor.dmn.expr.DmnNegationExpression;
import com.zenvolor.dmn.utils.factories.DefaultExpressionFactory;

public class IntervalExpressionChecker extends DefaultExpressionFactory<Boolean> {

	
	public boolean isIntervalExpression(DmnExpression expression) {
		return expression.accept(this);
	}
	
	@Override
	protected Boolean getDefaultReturnValue() {
		return false;
	}
	
	@Override
	public Boolean visit(DmnIntervalExpression intervalExpression) {
		return true;
	}
	
	@Override
	public Boolean visit(DmnNegationExpression negationExpression) {
		return negationExpression.getNegatedExpression().accept(this);
	}
	
}
