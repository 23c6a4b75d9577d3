/*
 * Literal list: each member expression is evaluated in order into a DmnList. matches evaluates the
 * whole list and lets DmnList.matches decide against the input, and equals and hashCode depend
 * only on the member list.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnList;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListExpression extends AbstractExpression implements SimpleValueExpression {

	private List<Expression> expressions;

	public ListExpression(Expression... expressions) {
		// Arrays.asList keeps the caller's array as its backing, whereas the list and copy
		// constructors take an ArrayList copy.
		this.expressions = Arrays.asList(expressions);
	}

	public ListExpression(List<Expression> expressions) {
		this.expressions = new ArrayList<Expression>(expressions);
	}

	public ListExpression(ListExpression otherExprList) {
		this.expressions = new ArrayList<Expression>(otherExprList.expressions);
	}

	@Override
	public DmnList eval(Session session) {
		DmnList result = new DmnList();
		for (Expression eachExpr : expressions) {
			// Members are evaluated in list order, and the list returned by with is kept each
			// time.
			result = result.with(eachExpr.eval(session));
		}
		return result;
	}

	@Override
	public DmnList partialEval(Session session) {
		DmnList result = new DmnList();
		for (Expression eachExpr : expressions) {
			result = result.with(eachExpr.partialEval(session));
		}
		return result;
	}

	@Override
	public DmnLogical matches(DmnObject anInputObject, Session session) {
		// Members are fully evaluated with eval on each call, never with partialEval.
		return this.eval(session).matches(anInputObject);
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
		// getClass is used rather than instanceof, so an instance of a subclass never equals a
		// ListExpression.
		if (getClass() != obj.getClass())
			return false;
		ListExpression other = (ListExpression) obj;
		if (expressions == null) {
			if (other.expressions != null)
				return false;
		} else {
			// List.equals compares elements, so instances backed by Arrays.asList and by an
			// ArrayList are equal when their members are equal.
			if (!expressions.equals(other.expressions))
				return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "ListExpression [" + expressions + "]";
	}

}
