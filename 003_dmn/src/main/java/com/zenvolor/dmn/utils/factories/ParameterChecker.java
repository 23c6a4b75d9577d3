/*
 * Reports whether an expression tree holds any actual value: a non-null literal, a resolved
 * enumeration or hierarchy item, or any reference. Negations, unary and arithmetic negation
 * operands are checked through to their inner expression. Composite expressions are true if any
 * child is true. Intervals, however, need both ends to be true.
 */
package com.zenvolor.dmn.utils.factories;

import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.DmnArithmeticExpression;
import com.zenvolor.dmn.expr.DmnArithmeticNegationExpression;
import com.zenvolor.dmn.expr.DmnComparisonExpression;
import com.zenvolor.dmn.expr.DmnDisjunctionExpression;
import com.zenvolor.dmn.expr.DmnFunctionCallExpression;
import com.zenvolor.dmn.expr.DmnIntervalExpression;
import com.zenvolor.dmn.expr.DmnListExpression;
import com.zenvolor.dmn.expr.DmnLogicalExpression;
import com.zenvolor.dmn.expr.DmnNegationExpression;
import com.zenvolor.dmn.expr.DmnSimpleLiteralExpression;
import com.zenvolor.dmn.expr.DmnUnaryComparisonExpression;
import com.zenvolor.dmn.expr.DmnUnaryTestFunctionCallExpression;
import com.zenvolor.dmn.expr.reference.DmnEnumerationExpression;
import com.zenvolor.dmn.expr.reference.DmnHierarchyExpression;
import com.zenvolor.dmn.expr.reference.DmnReferenceExpression;

import java.util.Arrays;
import java.util.List;

/**
 * Visitor that checks whether a DMN expression contains a function parameter.
 */
public class ParameterChecker extends DefaultExpressionFactory<Boolean> {
	
	// Holder class: the instance is created on first use
	private static class ParameterCheckerSingleton {
		private static final ParameterChecker INSTANCE = new ParameterChecker();
	}
	
	/**
	 * All callers share one instance, which works because the checker has no fields.
	 */
	public static ParameterChecker getInstance() {
		return ParameterCheckerSingleton.INSTANCE;
	}

	private ParameterChecker() {}

	@Override
	protected Boolean getDefaultReturnValue() {
		return Boolean.FALSE;
	}
	
	@Override
	public Boolean visit(DmnSimpleLiteralExpression expression) {
		// A literal counts only when it holds a value; this is the same null that FunctionFactory
		// turns into AnyFunction.
		return expression.getValue() != null;
	}
	
	@Override
	public Boolean visit(DmnNegationExpression expression) {
		return expression.getNegatedExpression().accept(this);
	}
	
	@Override
	public Boolean visit(DmnUnaryComparisonExpression expression) {
		return expression.getOperand().accept(this);
	}
	
	@Override
	public Boolean visit(DmnIntervalExpression expression) {
		// Both ends must hold a value. Because && short-circuits, a null start gives false without
		// visiting the end.
		return expression.getStart().accept(this) 
				&& expression.getEnd().accept(this);
	}
	
	@Override
	public Boolean visit(DmnEnumerationExpression expression) {
		// Enumeration and hierarchy expressions count only once their item is resolved.
		return expression.getItem() != null;
	}
	
	@Override
	public Boolean visit(DmnHierarchyExpression expression) {
		return expression.getItem() != null;
	}
	
	@Override
	public Boolean visit(DmnArithmeticNegationExpression expression) {
		return expression.getOperand().accept(this);
	}
	
	@Override
	public Boolean visit(DmnDisjunctionExpression dmnAlternateExpression) {
		return evaluateListOfExpressionsForParameter(dmnAlternateExpression.getExpressions());
	}
	
	@Override
	public Boolean visit(DmnFunctionCallExpression functionCallExpression) {
		return evaluateListOfExpressionsForParameter(functionCallExpression.getParameters());
	}
	
	@Override
	public Boolean visit(DmnUnaryTestFunctionCallExpression functionCallExpression) {
		return evaluateListOfExpressionsForParameter(functionCallExpression.getParameters());
	}
	
	@Override
	public Boolean visit(DmnLogicalExpression expression) {
		return evaluateListOfExpressionsForParameter(
				Arrays.asList(expression.getLeftOperand(), expression.getRightOperand()));
	}
	
	@Override
	public Boolean visit(DmnListExpression expression) {
		return evaluateListOfExpressionsForParameter(expression.getExpressions());
	}
	
	@Override
	public Boolean visit(DmnComparisonExpression comparisonExpression) {
		return evaluateListOfExpressionsForParameter(
				Arrays.asList(comparisonExpression.getLeftOperand(), comparisonExpression.getRightOperand()));
	}
	
	@Override
	public Boolean visit(DmnArithmeticExpression expression) {
		return evaluateListOfExpressionsForParameter(
				Arrays.asList(expression.getLeftOperand(), expression.getRightOperand()));
	}
	
	/**
	 * Returns true at the first true child, so later children are never visited, and an empty list
	 * gives false. For a comparison whose left operand is a reference, the result is true and the
	 * right operand is never checked.
	 */
	private Boolean evaluateListOfExpressionsForParameter(List<DmnExpression> expressions) {
		for (DmnExpression expression : expressions) {
			if (expression.accept(this)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public Boolean visit(DmnReferenceExpression expression) {
		// Any reference counts, without checking what it resolves to.
		return true;
	}

}
