/*
 * Checks, one level deep, whether the direct children of a DMN expression node are of a kind
 * allowed under that parent, returning TRUE or FALSE through ExpressionVisitor double dispatch.
 * Each composite visit looks up each child's runtime class in a per-parent deny list that the
 * static initializer builds once, while leaf expressions always pass. Comparisons add
 * operator-dependent checks: lists, logical expressions and literals of a non-ordinal data type
 * are accepted only with equal or not-equal, and two literal operands must share a data type. The
 * validator never recurses into grandchildren and holds no mutable state, so the single instance
 * from getInstance can be shared.
 */
package com.zenvolor.dmn.validation;

import com.zenvolor.dmn.DmnExpression;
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
import com.zenvolor.dmn.expr.types.ComparisonOperator;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Matching uses getClass() with List.contains, so only the exact listed classes are rejected; a
 * subclass of a listed class passes unless it is listed itself.
 */
public class DmnExpressionChildrenValidator implements ExpressionVisitor<Boolean> {

    /**
     * Sole instance; all state is the unmodifiable static lists below.
     */
    private static final DmnExpressionChildrenValidator INSTANCE = new DmnExpressionChildrenValidator();

    /**
     * Data acceptance, any, annotation and negation. Negation uses this list directly, so a
     * negation of a negation is rejected, and six of the other deny lists start from it.
     */
    private static final List<Class<? extends DmnExpression>> INVALID_CHILDREN_ALWAYS;

    private static final List<Class<? extends DmnExpression>> INVALID_CHILDREN_LISTS;

    /**
     * Drops negation from the always-invalid set, so an annotation may hold negations but not
     * unary comparisons, unary-test function calls or the base three kinds.
     */
    private static final List<Class<? extends DmnExpression>> INVALID_CHILDREN_ANNOTATION;

    private static final List<Class<? extends DmnExpression>> INVALID_CHILDREN_DISJUNCTION;

    /**
     * Interval bounds may be literals, plain references, arithmetic, logical or function-call
     * expressions; enumeration and hierarchy references, lists, nested intervals and comparisons
     * are rejected.
     */
    private static final List<Class<? extends DmnExpression>> INVALID_CHILDREN_INTERVAL;

    /**
     * Shared by binary arithmetic and arithmetic negation; it is the interval set plus logical
     * expressions.
     */
    private static final List<Class<? extends DmnExpression>> INVALID_CHILDREN_ARITHMETIC;

    /**
     * Built from the base set rather than the always-invalid one, so a negation may be a logical
     * operand, while arithmetic, lists, intervals, disjunctions and enumeration or hierarchy
     * references may not.
     */
    private static final List<Class<? extends DmnExpression>> INVALID_CHILDREN_LOGIC;

    private static final List<Class<? extends DmnExpression>> INVALID_CHILDREN_FUNCTION_CALL;

    /**
     * Applied through childOfComparisonIsValid to both unary and binary comparison operands,
     * before the operator-dependent checks.
     */
    private static final List<Class<? extends DmnExpression>> INVALID_CHILDREN_COMPARISON;

    /*
     * Literal data types that may be used with ordering comparison operators.
     * TODO How does this apply to hierarchy and enumeration references?
     */
    private static final List<LiteralDataType> VALID_ORDINAL_DATATYPES_FOR_COMPARISON;

    static {

        // Built first because the always, annotation and logic lists all copy it.
        List<Class<? extends DmnExpression>> baseInvalidTemp = new ArrayList<Class<? extends DmnExpression>>();
        baseInvalidTemp.add(DmnDataAcceptanceExpression.class);
        baseInvalidTemp.add(DmnAnyExpression.class);
        baseInvalidTemp.add(DmnAnnotationExpression.class); // TODO allowed for
                                                            // logic?

        List<Class<? extends DmnExpression>> alwaysInvalidTemp = new ArrayList<Class<? extends DmnExpression>>();
        alwaysInvalidTemp.addAll(baseInvalidTemp);
        alwaysInvalidTemp.add(DmnNegationExpression.class);
        INVALID_CHILDREN_ALWAYS = Collections.unmodifiableList(alwaysInvalidTemp);

        List<Class<? extends DmnExpression>> enumAndHierarchy = new ArrayList<Class<? extends DmnExpression>>();
        enumAndHierarchy.add(DmnEnumerationExpression.class);
        enumAndHierarchy.add(DmnHierarchyExpression.class);

        List<Class<? extends DmnExpression>> unaryComparisonAndFunction = new ArrayList<Class<? extends DmnExpression>>();
        unaryComparisonAndFunction.add(DmnUnaryComparisonExpression.class);
        unaryComparisonAndFunction.add(DmnUnaryTestFunctionCallExpression.class);

        List<Class<? extends DmnExpression>> annotationInvalidTemp = new ArrayList<Class<? extends DmnExpression>>();
        annotationInvalidTemp.addAll(unaryComparisonAndFunction);

        List<Class<? extends DmnExpression>> alwaysInvalidWoNegation = new ArrayList<Class<? extends DmnExpression>>();
        alwaysInvalidWoNegation.addAll(alwaysInvalidTemp);
        // List.remove by value compares Class objects with equals, which is identity, so this
        // strips negation back out and leaves the base three for the annotation list.
        alwaysInvalidWoNegation.remove(DmnNegationExpression.class);
        annotationInvalidTemp.addAll(alwaysInvalidWoNegation);
        INVALID_CHILDREN_ANNOTATION = Collections.unmodifiableList(annotationInvalidTemp);

        List<Class<? extends DmnExpression>> listsInvalidTemp = new ArrayList<Class<? extends DmnExpression>>();
        listsInvalidTemp.addAll(alwaysInvalidTemp);
        listsInvalidTemp.addAll(unaryComparisonAndFunction);
        listsInvalidTemp.add(DmnDisjunctionExpression.class);
        // Lists reject intervals but disjunctions allow them; neither accepts a nested
        // disjunction.
        listsInvalidTemp.add(DmnIntervalExpression.class);
        INVALID_CHILDREN_LISTS = Collections.unmodifiableList(listsInvalidTemp);

        List<Class<? extends DmnExpression>> disjInvalidTemp = new ArrayList<Class<? extends DmnExpression>>();
        disjInvalidTemp.addAll(alwaysInvalidTemp);
        disjInvalidTemp.addAll(unaryComparisonAndFunction);
        disjInvalidTemp.add(DmnDisjunctionExpression.class);
        INVALID_CHILDREN_DISJUNCTION = Collections.unmodifiableList(disjInvalidTemp);

        List<Class<? extends DmnExpression>> intervalInvalidTemp = new ArrayList<Class<? extends DmnExpression>>();
        intervalInvalidTemp.addAll(alwaysInvalidTemp);
        intervalInvalidTemp.addAll(enumAndHierarchy);
        intervalInvalidTemp.addAll(unaryComparisonAndFunction);
        intervalInvalidTemp.add(DmnListExpression.class);
        intervalInvalidTemp.add(DmnDisjunctionExpression.class);
        intervalInvalidTemp.add(DmnIntervalExpression.class);
        intervalInvalidTemp.add(DmnComparisonExpression.class);
        INVALID_CHILDREN_INTERVAL = Collections.unmodifiableList(intervalInvalidTemp);

        List<Class<? extends DmnExpression>> arNegationInvalidTemp = new ArrayList<Class<? extends DmnExpression>>();
        arNegationInvalidTemp.addAll(alwaysInvalidTemp);
        arNegationInvalidTemp.addAll(enumAndHierarchy);
        arNegationInvalidTemp.addAll(unaryComparisonAndFunction);
        arNegationInvalidTemp.add(DmnListExpression.class);
        arNegationInvalidTemp.add(DmnDisjunctionExpression.class);
        arNegationInvalidTemp.add(DmnIntervalExpression.class);
        arNegationInvalidTemp.add(DmnLogicalExpression.class);
        arNegationInvalidTemp.add(DmnComparisonExpression.class);
        INVALID_CHILDREN_ARITHMETIC = Collections.unmodifiableList(arNegationInvalidTemp);

        List<Class<? extends DmnExpression>> logicalInvalidTemp = new ArrayList<Class<? extends DmnExpression>>();
        logicalInvalidTemp.addAll(baseInvalidTemp);
        logicalInvalidTemp.addAll(enumAndHierarchy);
        logicalInvalidTemp.addAll(unaryComparisonAndFunction);
        logicalInvalidTemp.add(DmnListExpression.class);
        logicalInvalidTemp.add(DmnIntervalExpression.class);
        logicalInvalidTemp.add(DmnArithmeticExpression.class);
        logicalInvalidTemp.add(DmnArithmeticNegationExpression.class);
        logicalInvalidTemp.add(DmnDisjunctionExpression.class);
        INVALID_CHILDREN_LOGIC = Collections.unmodifiableList(logicalInvalidTemp);

        List<Class<? extends DmnExpression>> functionInvalidTemp = new ArrayList<Class<? extends DmnExpression>>();
        functionInvalidTemp.addAll(alwaysInvalidTemp);
        functionInvalidTemp.addAll(unaryComparisonAndFunction);
        INVALID_CHILDREN_FUNCTION_CALL = Collections.unmodifiableList(functionInvalidTemp);

        List<Class<? extends DmnExpression>> comparisonInvalidTemp = new ArrayList<Class<? extends DmnExpression>>();
        comparisonInvalidTemp.addAll(alwaysInvalidTemp);
        comparisonInvalidTemp.addAll(unaryComparisonAndFunction);
        comparisonInvalidTemp.add(DmnEnumerationExpression.class);
        comparisonInvalidTemp.add(DmnHierarchyExpression.class);
        comparisonInvalidTemp.add(DmnDisjunctionExpression.class);
        comparisonInvalidTemp.add(DmnIntervalExpression.class);
        comparisonInvalidTemp.add(DmnComparisonExpression.class);
        INVALID_CHILDREN_COMPARISON = Collections.unmodifiableList(comparisonInvalidTemp);

        // Only these data types may be ordered; a literal of any other type is limited to equal or
        // not-equal in childOfComparisonIsValid.
        List<LiteralDataType> comparisonDatatypesValid = new ArrayList<LiteralDataType>();
        comparisonDatatypesValid.add(LiteralDataType.NUMBER);
        comparisonDatatypesValid.add(LiteralDataType.DATE);
        comparisonDatatypesValid.add(LiteralDataType.TIME);
        comparisonDatatypesValid.add(LiteralDataType.DATETIME);
        VALID_ORDINAL_DATATYPES_FOR_COMPARISON = Collections.unmodifiableList(comparisonDatatypesValid);

    }

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private DmnExpressionChildrenValidator() {

    }

    public static DmnExpressionChildrenValidator getInstance() {
        return INSTANCE;
    }

    /**
     * Leaf kinds have no children to check, so this and the next five visits return TRUE
     * unconditionally.
     */
    @Override
    public Boolean visit(DmnReferenceExpression expression) {
        return Boolean.TRUE;
    }

    @Override
    public Boolean visit(DmnAnyExpression expression) {
        return Boolean.TRUE;
    }

    @Override
    public Boolean visit(DmnDataAcceptanceExpression expression) {
        return Boolean.TRUE;
    }

    @Override
    public Boolean visit(DmnHierarchyExpression expression) {
        return Boolean.TRUE;
    }

    @Override
    public Boolean visit(DmnEnumerationExpression expression) {
        return Boolean.TRUE;
    }

    @Override
    public Boolean visit(DmnSimpleLiteralExpression expression) {
        return Boolean.TRUE;
    }

    @Override
    public Boolean visit(DmnNegationExpression expression) {
        // A negation with no operand yet is accepted; only an existing operand is checked.
        if (expression.getNegatedExpression() == null) {
            return true;
        }
        return !INVALID_CHILDREN_ALWAYS.contains(expression.getNegatedExpression().getClass());
    }

    @Override
    public Boolean visit(DmnAnnotationExpression dmnAnnotationExpression) {
        // The first forbidden element short-circuits to FALSE; later elements are not examined.
        for (DmnExpression child: CollectionUtil.emptyIfNull(dmnAnnotationExpression.getElements())) {
            if (INVALID_CHILDREN_ANNOTATION.contains(child.getClass())) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public Boolean visit(DmnListExpression expression) {
        for (DmnExpression child: CollectionUtil.emptyIfNull(expression.getExpressions())) {
            if (INVALID_CHILDREN_LISTS.contains(child.getClass())) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public Boolean visit(DmnDisjunctionExpression expression) {
        for (DmnExpression child: CollectionUtil.emptyIfNull(expression.getExpressions())) {
            if (INVALID_CHILDREN_DISJUNCTION.contains(child.getClass())) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public Boolean visit(DmnIntervalExpression expression) {
        // A null bound, such as an open end, is accepted; each present bound must pass
        // independently.
        if (expression.getStart() != null && INVALID_CHILDREN_INTERVAL.contains(expression.getStart().getClass())) {
            return Boolean.FALSE;
        }
        if (expression.getEnd() != null && INVALID_CHILDREN_INTERVAL.contains(expression.getEnd().getClass())) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public Boolean visit(DmnArithmeticExpression expression) {
        // Each operand is checked only when present, so a half-built expression with one null
        // operand can still pass.
        if (expression.getLeftOperand() != null && INVALID_CHILDREN_ARITHMETIC.contains(expression.getLeftOperand().getClass())) {
            return Boolean.FALSE;
        }
        if (expression.getRightOperand() != null && INVALID_CHILDREN_ARITHMETIC.contains(expression.getRightOperand().getClass())) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public Boolean visit(DmnArithmeticNegationExpression expression) {
        // Uses the binary arithmetic list, so a negated operand obeys the same rules as an
        // arithmetic operand.
        if (expression.getOperand() != null && INVALID_CHILDREN_ARITHMETIC.contains(expression.getOperand().getClass())) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public Boolean visit(DmnUnaryComparisonExpression expression) {

        // Same helper as the binary comparison, so the operator limits lists, logical expressions
        // and non-ordinal literals here too.
        if (expression.getOperand() != null && !childOfComparisonIsValid(expression.getOperand(), expression.getOperator())) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public Boolean visit(DmnComparisonExpression comparisonExpression) {
        DmnExpression leftOperand = comparisonExpression.getLeftOperand();
        DmnExpression rightOperand = comparisonExpression.getRightOperand();

        // Both operands use the same operator, so one invalid side is enough to return FALSE.
        if (leftOperand != null && !childOfComparisonIsValid(leftOperand, comparisonExpression.getOperator())) {

            return Boolean.FALSE;
        }
        if (rightOperand != null && !childOfComparisonIsValid(rightOperand, comparisonExpression.getOperator())) {

            return Boolean.FALSE;
        }

        // check if both operands expect the same input data types
        if (leftOperand != null && rightOperand != null && leftOperand.isLiteral() && rightOperand.isLiteral()) {
            // Both literals must have the same data type, whatever the operator: a NUMBER literal
            // compared with a DATE literal gives FALSE, even with equal.
            return leftOperand.asLiteral().getDataType().equals(rightOperand.asLiteral().getDataType());
        }

        return Boolean.TRUE;
    }

    /**
     * Applies three checks in order: the class deny list, then list or logical operands that need
     * equal or not-equal, then literals that need an ordinal type or an equality operator. For
     * example, a NUMBER literal passes with any operator, while a list operand passes with
     * not-equal and fails with any operator other than equal or not-equal.
     */
    private boolean childOfComparisonIsValid(DmnExpression childExpr, ComparisonOperator operator) {

        if (INVALID_CHILDREN_COMPARISON.contains(childExpr.getClass())) {

            return false;
        }
        // A null operator skips this check, so such operands are accepted when no operator is set.
        if ((childExpr.isList() || childExpr.isLogical()) && operator != null
                && !ComparisonOperator.isEqualOrNotEqual(operator)) {

            return false;
        }
        if (childExpr.isLiteral()) {

            // A literal passes if its type is orderable or the operator is only testing equality;
            // it fails only when both conditions fail.
            if (!VALID_ORDINAL_DATATYPES_FOR_COMPARISON.contains(childExpr.asLiteral().getDataType()) && !ComparisonOperator.isEqualOrNotEqual(operator)) {

                return false;
            }
        }
        return true;
    }

    @Override
    public Boolean visit(DmnUnaryTestFunctionCallExpression functionCallExpression) {
        // The cast makes the compiler choose the function-call overload, so parameters follow
        // function-call rules and this method does not call itself.
        return visit((DmnFunctionCallExpression) functionCallExpression);
    }

    @Override
    public Boolean visit(DmnFunctionCallExpression functionCallExpression) {

        // Plain function calls are allowed as parameters, but unary comparisons and unary-test
        // function calls are not.
        for (DmnExpression child: CollectionUtil.emptyIfNull(functionCallExpression.getParameters())) {
            if (INVALID_CHILDREN_FUNCTION_CALL.contains(child.getClass())) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public Boolean visit(DmnLogicalExpression expression) {
        // Each logical operand present is checked against the logic list, which rejects references
        // to enumerations or hierarchies but accepts comparisons and negations.
        if (expression.getLeftOperand() != null && INVALID_CHILDREN_LOGIC.contains(expression.getLeftOperand().getClass())) {
            return Boolean.FALSE;
        }
        if (expression.getRightOperand() != null && INVALID_CHILDREN_LOGIC.contains(expression.getRightOperand().getClass())) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

}
