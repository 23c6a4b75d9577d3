/*
 * Negated unary test: it wraps one expression, by default an ExpressionList of positive tests, and
 * inverts its logical result in both eval and matches.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Session;

public class NotExpression extends AbstractExpression implements SimpleUnaryTestExpression {

	private Expression operandExpr;

	public NotExpression(Expression operandExpr) {
		this.operandExpr = operandExpr;
	}

	public NotExpression(SimplePositiveUnaryTestExpression... expressions) {
		// The array is cloned because ExpressionList's varargs constructor keeps it as the list's
		// backing.
		this.operandExpr = new ExpressionList<SimplePositiveUnaryTestExpression>(expressions.clone());
	}

	public <T extends SimplePositiveUnaryTestExpression> NotExpression(ExpressionList<T> expressionList) {
		this.operandExpr = new ExpressionList<T>(expressionList);
	}

	@Override
	public DmnObject eval(Session session) {
		DmnObject operandExprResult = operandExpr.eval(session);
		if (operandExprResult instanceof DmnLogical) {
			return ((DmnLogical)operandExprResult).not();
		}
		else {
			// An operand result that is not logical raises an error rather than being read as
			// false.
			throw new IllegalStateException();
		}
	}

	@Override
	public DmnLogical matches(DmnObject anInputObject, Session session) {
		// The any value matches even a negated test.
		if (anInputObject.isAny()) {
			return DmnBoolean.TRUE;
		}
		// A null input matches without consulting the operand when the operand reports it cannot
		// handle null.
		if (anInputObject.isNull() && ! operandExpr.canHandleNull()) {
			return DmnBoolean.TRUE;
		}
		return operandExpr.matches(anInputObject, session).not();
	}

	@Override
	public boolean canHandleNull() {
		return true;
	}

}
