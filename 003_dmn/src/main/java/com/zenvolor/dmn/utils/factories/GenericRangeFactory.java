/*
 * Builds a Range from DMN allowed-value expressions by visiting each one and narrowing a shared
 * start, end and pair of open flags, which begin at the constructor's min and max and closed ends.
 * The visit methods return false for an unsupported shape, and create turns that into an
 * exception. A comparison visit records itself in current before visiting its literal operand, so
 * the literal visit knows which bound to set. Fields are not reset between create calls, so one
 * instance carries its bounds into later calls.
 */
package com.zenvolor.dmn.utils.factories;

import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.datatypes.Range;
import com.zenvolor.dmn.datatypes.RangeBound;
import com.zenvolor.dmn.expr.DmnAnyExpression;
import com.zenvolor.dmn.expr.DmnIntervalExpression;
import com.zenvolor.dmn.expr.DmnNegationExpression;
import com.zenvolor.dmn.expr.DmnSimpleLiteralExpression;
import com.zenvolor.dmn.expr.DmnUnaryComparisonExpression;
import com.zenvolor.dmn.utils.BaseLocalUtil;

import java.util.Collections;
import java.util.List;

/**
 * Creates a range (number or temporal) object out of a DmnExpression.
 */
public abstract class GenericRangeFactory<T extends Comparable<T>> extends BooleanExpressionFactory {

	private T start;
	private T end;
	private boolean leftOpen = false;
	private boolean rightOpen = false;

	private DmnUnaryComparisonExpression current;
	private boolean negate = false;

	/**
	 * min and max stay as the bounds an expression leaves unset; for example "< 5" sets only end
	 * to 5.0 and keeps start at min.
	 */
	public GenericRangeFactory(T min, T max) {
		super();
		this.start = min;
		this.end = max;
	}

	/**
	 * Expressions are visited in list order, so a later expression overwrites bounds set by an
	 * earlier one; any visit returning false stops with an exception.
	 */
	public Range<T> create(List<DmnExpression> allowedValues) {
		for (DmnExpression expression : allowedValues) {
			if (!expression.accept(this).booleanValue()) {
				throw new UnsupportedOperationException(
						expression + "Could not create range due to an unsupported expression type for allowed values");
			}
		}
		return create();
	}

	private Range<T> create() {
		if (negate) {
			negate();
		}
		RangeBound<T> leftBound = new RangeBound<>(start, RangeBound.Side.LEFT, leftOpen);
		RangeBound<T> rightBound = new RangeBound<>(end, RangeBound.Side.RIGHT, rightOpen);
		return new Range<>(leftBound, rightBound);
	}

	private void negate() {
		// TODO: Negate start and end.
	}

	public Range<T> create(DmnExpression expression) {
		return create(Collections.singletonList(expression));
	}

	@Override
	public Boolean visit(DmnAnyExpression expression) {
		return true;
	}

	@Override
	public Boolean visit(DmnIntervalExpression expression) {
		setMinByExpression(expression.getStart());
		setMaxByExpression(expression.getEnd());
		leftOpen = expression.isOpenStart();
		rightOpen = expression.isOpenEnd();
		return true;
	}

	@Override
	public Boolean visit(DmnNegationExpression expression) {
		negate = true;
		return expression.getNegatedExpression().accept(this);
	}

	@Override
	public Boolean visit(DmnSimpleLiteralExpression expression) {
		// A literal reached without a comparison gives a closed single-point range, for example 3
		// becomes [3.0..3.0].
		if (current == null) {
			leftOpen = false;
			rightOpen = false;
			setMinByExpression(expression);
			setMaxByExpression(expression);
			return true;
		}
		// Only the operand of the recorded comparison may set a bound through its operator.
		if (!expression.equals(current.getOperand())) {
			return false;
		}
		switch (current.getOperator()) {
		case GREATER_OR_EQUAL:
			setMinByExpression(expression);
			break;
		case LESS_OR_EQUAL:
			setMaxByExpression(expression);
			break;
		case GREATER:
			setMinByExpression(expression);
			leftOpen = true;
			break;
		case LESS:
			setMaxByExpression(expression);
			rightOpen = true;
			break;
		// Other operators are unsupported, which makes create throw.
		default:
			return false;
		}
		return true;
	}

	private void setMinByExpression(DmnSimpleLiteralExpression expression) {
		start = getValue(expression, start);
	}

	private void setMaxByExpression(DmnSimpleLiteralExpression expression) {
		end = getValue(expression, end);
	}

	@SuppressWarnings("unchecked")
	private T getValue(DmnSimpleLiteralExpression expression, T defaultValue) {
		switch (expression.getDataType()) {
		case DATE:
		case DATETIME:
		case TIME:
			return (T) BaseLocalUtil.getBaseLocalFromString((String) expression.getValue());
		case NUMBER:
			Object value = expression.getValue();
			// Integer literals become Double; other numeric values are cast unchanged.
			if (value instanceof Integer) {
				return (T) new Double((Integer) value);
			} else {
				return (T) expression.getValue();
			}
		// Other data types return the current bound, which leaves it unchanged.
		default:
			return defaultValue;
		}
	}

	@Override
	public Boolean visit(DmnUnaryComparisonExpression expression) {
		// current is never cleared, so a later bare literal is checked against this comparison's
		// operand instead of forming a point range.
		current = expression;
		// The result of the operand visit is reported as the result of this visit.
		return expression.getOperand().accept(this);
	}
}
