/*
 * Declares one visit overload per expression node type, each returning T. Each node's
 * accept(ExpressionVisitor) calls back the overload for its own class, so an implementation
 * chooses behavior by node type without casting. Adding a node type means adding an overload here,
 * which every implementation must then supply.
 */
package com.zenvolor.dmn.expr;

import com.zenvolor.dmn.expr.reference.DmnEnumerationExpression;
import com.zenvolor.dmn.expr.reference.DmnHierarchyExpression;
import com.zenvolor.dmn.expr.reference.DmnReferenceExpression;

public interface ExpressionVisitor<T> {

	T visit(DmnReferenceExpression referenceExpression);

	T visit(DmnHierarchyExpression hierarchyExpression);

	T visit(DmnEnumerationExpression enumerationExpression);

	T visit(DmnSimpleLiteralExpression simpleLiteralExpression);

	T visit(DmnAnyExpression anyExpression);

	T visit(DmnDataAcceptanceExpression dataAcceptanceExpression);

	T visit(DmnArithmeticExpression arithmeticExpression);

	T visit(DmnIntervalExpression intervalExpression);

	T visit(DmnListExpression listExpression);

	T visit(DmnNegationExpression negationExpression);

	T visit(DmnArithmeticNegationExpression arithmeticNegationExpression);

	T visit(DmnUnaryComparisonExpression unaryComparisonExpression);

	/**
	 * The unary-test subclass has its own overload, and overloads are chosen by static type, so
	 * its visit(this) reaches this method rather than the general function-call one.
	 */
	T visit(DmnUnaryTestFunctionCallExpression functionCallExpression);

	T visit(DmnFunctionCallExpression functionCallExpression);

	T visit(DmnDisjunctionExpression disjunctionExpression);

	T visit(DmnLogicalExpression logicalExpression);

	T visit(DmnComparisonExpression comparisonExpression);

	T visit(DmnAnnotationExpression annotationExpression);
}
