/*
 * Disjunction of positive unary tests: matches ORs together the result of every member, starting
 * from FALSE. eval and partialEval collect each member's value into a DmnList in list order, and
 * canHandleNull needs every member to handle null.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnList;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.run.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExpressionList<T extends SimplePositiveUnaryTestExpression> extends AbstractExpression {

	private List<T> expressions;

	public ExpressionList(T... expressions) {
		// Arrays.asList keeps the caller's array as its backing, so later writes to that array
		// show through; NotExpression passes a cloned array for this reason.
		this.expressions = Arrays.asList(expressions);
	}

	public ExpressionList(List<T> expressions) {
		this.expressions = new ArrayList<T>(expressions);
	}

	public ExpressionList(ExpressionList<T> otherExprList) {
		this.expressions = new ArrayList<T>(otherExprList.expressions);
	}

	@Override
	public DmnList eval(Session session) {
		DmnList result = new DmnList();
		for (T eachExpr : expressions) {
			// The list returned by with is kept on each pass, so the loop does not rely on with
			// changing the list in place.
			result = result.with(eachExpr.eval(session));
		}
		return result;
	}

	@Override
	public DmnList partialEval(Session session) {
		DmnList result = new DmnList();
		for (T eachExpr : expressions) {
			result = result.with(eachExpr.partialEval(session));
		}
		return result;
	}

	@Override
	public DmnLogical matches(DmnObject anInputObject, Session session) {
		// Because the result starts from FALSE, an empty list matches nothing; every member is
		// evaluated, with no early exit.
		DmnLogical result = DmnBoolean.FALSE;
		for (T expr : expressions) {
			result = result.or(expr.matches(anInputObject, session));
		}
		return result;
	}

	@Override
	public boolean canHandleNull() {
		// A single member that cannot handle null makes this false, while an empty list reports
		// true.
		for (T expr : expressions) {
			if (!expr.canHandleNull()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((expressions == null) ? 0 : expressions.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ExpressionList other = (ExpressionList) obj;
		if (expressions == null) {
			if (other.expressions != null)
				return false;
		} else {
			// List.equals compares elements, so lists built by different constructors are equal
			// when their members are equal.
			if (!expressions.equals(other.expressions))
				return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "ExpressionList [" + expressions + "]";
	}

}
