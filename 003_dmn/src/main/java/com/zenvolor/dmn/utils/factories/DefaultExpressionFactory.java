/*
 * A base expression visitor in which every visit method returns getDefaultReturnValue(). A
 * subclass overrides only the expression types it cares about and gets the default for the rest.
 * Composite nodes are not walked here, so a subclass decides for itself whether to recurse into
 * children or negated expressions. In this code the boolean checkers use false as the default, and
 * EnumItemCollector uses an empty set.
 */
package com.zenvolor.dmn.utils.factories;

import com.zenvolor.dmn.expr.DmnAnnotationExpression;
import com.zenvolor.dmn.expr.DmnAnyExpression;
import com.zenvolor.dmn.expr.DmnArithmeticExpression;
import com.zenvolor.dmn.expr.DmnArithmeticNegationExpression;
import com.zenvolor.dmn.expr.DmnComparisonExpression;
import com.zenvolor.dmn.expr.DmnDataAcceptanceExpression;
import com.zenvolor.dmn.expr.DmnDisjunctionExpression;
import com.zenvolor.dmn.expr.DmnFunctionCallExpression;
import com.zenvolor.dmn.expr.DmnIntervalExpression;
import com.zenvolor.dmn.expr.DmnListExpression;
import com.zenvolor.dmn.expr.DmnLogicalExpression;
import com.zenvolor.dmn.expr.DmnNegationExpression;
import com.zenvolor.dmn.expr.DmnSimpleLiteralExpression;
import com.zenvolor.dmn.expr.DmnUnaryComparisonExpression;
import com.zenvolor.dmn.expr.DmnUnaryTestFunctionCallExpression;
import com.zenvolor.dmn.expr.ExpressionVisitor;
import com.zenvolor.dmn.expr.reference.DmnEnumerationExpression;
import com.zenvolor.dmn.expr.reference.DmnHierarchyExpression;
import com.zenvolor.dmn.expr.reference.DmnReferenceExpression;

public abstract class DefaultExpressionFactory<T> implements ExpressionVisitor<T> {
	
	/**
	 * This supplies the result for every expression type that a subclass does not override. It is
	 * called again on each such visit, so a subclass may hand out a new object every time, as
	 * EnumItemCollector does with a new HashSet.
	 */
	protected abstract T getDefaultReturnValue();

	@Override
	public T visit(DmnReferenceExpression expression) {
		return getDefaultReturnValue();
	}

	@Override
	public T visit(DmnHierarchyExpression expression) {
		return getDefaultReturnValue();
	}

	@Override
	public T visit(DmnEnumerationExpression expression) {
		return getDefaultReturnValue();
	}

	@Override
	public T visit(DmnSimpleLiteralExpression expression) {
		return getDefaultReturnValue();
	}

	@Override
	public T visit(DmnAnyExpression expression) {
		return getDefaultReturnValue();
	}

	@Override
	public T visit(DmnDataAcceptanceExpression expression) {
		return getDefaultReturnValue();
	}

	@Override
	public T visit(DmnArithmeticExpression expression) {
		return getDefaultReturnValue();
	}

	@Override
	public T visit(DmnIntervalExpression expression) {
		return getDefaultReturnValue();
	}

	/**
	 * The children of a list are not visited here. They count only where a subclass iterates
	 * getExpressions itself, as EnumItemCollector does.
	 */
	@Override
	public T visit(DmnListExpression expression) {
		return getDefaultReturnValue();
	}

	/**
	 * Negations are not unwrapped here. A subclass that should see through them overrides this
	 * method to visit getNegatedExpression, as IntervalExpressionChecker and EnumItemCollector do.
	 */
	@Override
	public T visit(DmnNegationExpression expression) {
		return getDefaultReturnValue();
	}

	@Override
	public T visit(DmnArithmeticNegationExpression expression) {
		return getDefaultReturnValue();
	}

	@Override
	public T visit(DmnUnaryComparisonExpression expression) {
		return getDefaultReturnValue();
	}

	@Override
	public T visit(DmnFunctionCallExpression functionCallExpression) {
		return getDefaultReturnValue();
	}
	
	@Override
	public T visit(DmnUnaryTestFunctionCallExpression functionCallExpression) {
		return getDefaultReturnValue();
	}

	/**
	 * The children of a disjunction are not visited either. Without an override, a whole
	 * disjunction yields only the default value.
	 */
	@Override
	public T visit(DmnDisjunctionExpression dmnDisjunctionExpression) {
		return getDefaultReturnValue();
	}

	@Override
	public T visit(DmnLogicalExpression expression) {
		return getDefaultReturnValue();
	}

	@Override
	public T visit(DmnComparisonExpression comparisonExpression) {
		return getDefaultReturnValue();
	}

	@Override
	public T visit(DmnAnnotationExpression dmnAnnotationExpression) {
		return getDefaultReturnValue();
	}

}
