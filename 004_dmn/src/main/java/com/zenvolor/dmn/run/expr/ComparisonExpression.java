/*
 * Binary comparison node: it evaluates a left and a right expression and hands both results to a
 * ComparisonOperator, which yields the DmnLogical. The operator and right operand are inherited
 * from UnaryComparisonExpression, and this class adds only the left side.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Session;

public class ComparisonExpression extends UnaryComparisonExpression {

	/**
	 * This is the operand the inherited one-sided form lacks, and it is set only through the
	 * constructor.
	 */
	private Expression leftOperand;

	public ComparisonExpression(ComparisonOperator operator, Expression leftOperand, Expression rightOperand) {
		this.operator = operator;
		this.leftOperand = leftOperand;
		this.rightOperand = rightOperand;
	}

	@Override
	public DmnObject eval(Session session) {
		// The left side is evaluated before the right, so any session effects happen in that
		// order.
		DmnObject lhsObject = leftOperand.eval(session);
		DmnObject rhsObject = rightOperand.eval(session);
		return operator.eval(lhsObject, rhsObject);
	}
	
	@Override
	public DmnObject partialEval(Session session) {
		DmnObject lhsObject = leftOperand.partialEval(session);
		DmnObject rhsObject = rightOperand.partialEval(session);
		return operator.eval(lhsObject, rhsObject);
	}
	
	@Override
	public DmnLogical matches(DmnObject anInputObject, Session session) {
		// Matching a single input is unsupported for a two-sided comparison, so callers must use
		// eval.
		throw new UnsupportedOperationException();
	}

}
