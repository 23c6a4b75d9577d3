/*
 * Tells whether an expression is a data acceptance expression by visiting it. That visit returns
 * true, while every inherited visit returns the false default.
 */
package com.zenvolor.dmn.utils.checkers;

import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.DmnDataAcceptanceExpression;
import com.zenvolor.dmn.utils.factories.DefaultExpressionFactory;

public class DataAcceptanceChecker extends DefaultExpressionFactory<Boolean> {
	
	public boolean isDataAcceptanceExpression(DmnExpression expression) {
		return expression.accept(this);
	}

	@Override
	public Boolean visit(DmnDataAcceptanceExpression dataAcceptanceExpression) {
		return true;
	}

	@Override
	protected Boolean getDefaultReturnValue() {
		return false;
	}

	
	

}
