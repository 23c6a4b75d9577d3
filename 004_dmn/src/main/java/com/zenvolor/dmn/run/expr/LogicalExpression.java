/*
 * Binary AND or OR node: both operands are evaluated, left first, and the chosen Operator combines
 * them. The operators accept only two DmnLogical values and otherwise return a new DmnNull, and
 * the combining step itself comes from DmnLogical.and or or. Matching a single input is
 * unsupported.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Session;

public class LogicalExpression extends AbstractExpression {

	private Operator operator;
	private Expression leftOperand;
	private Expression rightOperand;

	public LogicalExpression(Operator operator, Expression leftOperand, Expression rightOperand) {
		this.operator = operator;
		this.leftOperand = leftOperand;
		this.rightOperand = rightOperand;
	}
	
	@Override
	public DmnLogical eval(Session session) {
		// Both sides are evaluated before combining, so nothing short-circuits at this level.
		DmnObject lhs = leftOperand.eval(session);
		DmnObject rhs = rightOperand.eval(session);
		return operator.eval(lhs, rhs);
	}

	@Override
	public DmnLogical partialEval(Session session) {
		DmnObject lhs = leftOperand.partialEval(session);
		DmnObject rhs = rightOperand.partialEval(session);
		return operator.eval(lhs, rhs);
	}

	@Override
	public DmnLogical matches(DmnObject anInputObject, Session session) {
		throw new UnsupportedOperationException();
	}

	/**
	 * These are shared operator instances, and the private constructors of And and Or keep their
	 * creation inside LogicalExpression.
	 */
	public static Operator AND = new And();
	public static Operator OR = new Or();

	public interface Operator {
		DmnLogical eval(DmnObject lhs, DmnObject rhs);
	}

	private static abstract class AbstractOperator implements Operator {

		@Override
		public DmnLogical eval(DmnObject lhs, DmnObject rhs) {
			// A non-logical operand on either side turns the result into DmnNull, which the return
			// type requires to be a DmnLogical.
			if (lhs instanceof DmnLogical && rhs instanceof DmnLogical) {
				DmnLogical lhsLogical = (DmnLogical) lhs;
				DmnLogical rhsLogical = (DmnLogical) rhs;
				return eval(lhsLogical, rhsLogical);
			}
			return new DmnNull();
		}

		/**
		 * Subclasses only receive operands already known to be DmnLogical.
		 */
		protected abstract DmnLogical eval(DmnLogical lhs, DmnLogical rhs);

	}

	private static class And extends AbstractOperator {

		private And() {}

		@Override
		protected DmnLogical eval(DmnLogical lhs, DmnLogical rhs) {
			return lhs.and(rhs);
		}

	}

	private static class Or extends AbstractOperator {

		private Or() {}

		@Override
		protected DmnLogical eval(DmnLogical lhs, DmnLogical rhs) {
			return lhs.or(rhs);
		}

	}

}
