/*
 * Range test: matches checks an input against a start endpoint and an end endpoint, each either
 * open or closed. The endpoints are evaluated from the session at match time, and direct
 * evaluation is unsupported.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnComparable;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.run.Session;

public class IntervalExpression extends AbstractExpression implements SimplePositiveUnaryTestExpression {

	private EndpointExpression startExpr;
	private boolean isIncludingStart;
	private EndpointExpression endExpr;
	private boolean isIncludingEnd;

	public IntervalExpression(EndpointExpression startExpr, boolean includesStart, EndpointExpression endExpr,
			boolean isIncludingEnd) {
		this.startExpr = startExpr;
		this.endExpr = endExpr;
		this.isIncludingStart = includesStart;
		this.isIncludingEnd = isIncludingEnd;
	}

	@Override
	public DmnObject eval(Session session) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DmnLogical matches(DmnObject anInputObject, Session session) {
		// The any value passes every interval without the endpoints being evaluated.
		if (anInputObject.isAny()) {
			return DmnBoolean.TRUE;
		}
		// This is checked only when assertions are enabled; otherwise a non-comparable input fails
		// at the cast.
		assert (anInputObject instanceof DmnComparable);
		DmnComparable objectToTest = (DmnComparable) anInputObject;
		DmnComparable start = (DmnComparable) startExpr.eval(session);
		// An input is rejected only when a comparison's allTrue reports true, and every other
		// outcome falls through to TRUE. For example, [1..5) accepts 1 and 3 but rejects 5,
		// because 5 >= 5.
		if (isIncludingStart && start.isGreaterThan(objectToTest).allTrue()) {
			return DmnBoolean.FALSE;
		}
		if (!isIncludingStart && start.isGreaterThanOrEqualTo(objectToTest).allTrue()) {
			return DmnBoolean.FALSE;
		}
		// The end endpoint is evaluated only after the start check has passed.
		DmnComparable end = (DmnComparable) endExpr.eval(session);
		if (isIncludingEnd && objectToTest.isGreaterThan(end).allTrue()) {
			return DmnBoolean.FALSE;
		}
		if (!isIncludingEnd && objectToTest.isGreaterThanOrEqualTo(end).allTrue()) {
			return DmnBoolean.FALSE;
		}
		return DmnBoolean.TRUE;
	}

}
