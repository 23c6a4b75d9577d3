/*
 * Base node of the expression trees that fill decision-table clauses and rule cells. Jackson
 * writes each node with an "expressionType" property naming one of the subtypes listed below, and
 * reads it back by that name. A node keeps back links to a parent expression, a clause and a rule.
 * getClause follows parent links to the root, so only the root's clause field decides the answer.
 * Every type test here returns false, and both accept methods and inferItemDefinition throw, so
 * each subclass overrides the ones that match its kind.
 */
package com.zenvolor.dmn;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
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
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

/**
 * On reading, the subclass is chosen by the name stored in "expressionType", so a subtype must
 * appear in the list below to be resolved.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "expressionType")
@JsonSubTypes({
      @JsonSubTypes.Type(DmnDataAcceptanceExpression.class)
    , @JsonSubTypes.Type(DmnSimpleLiteralExpression.class)
    , @JsonSubTypes.Type(DmnUnaryComparisonExpression.class)
    , @JsonSubTypes.Type(DmnNegationExpression.class)
    , @JsonSubTypes.Type(DmnIntervalExpression.class)
    , @JsonSubTypes.Type(DmnArithmeticExpression.class)
    , @JsonSubTypes.Type(DmnLogicalExpression.class)
    , @JsonSubTypes.Type(DmnComparisonExpression.class)
    , @JsonSubTypes.Type(DmnReferenceExpression.class)
    , @JsonSubTypes.Type(DmnListExpression.class)
    , @JsonSubTypes.Type(DmnArithmeticNegationExpression.class)
    , @JsonSubTypes.Type(DmnDisjunctionExpression.class)
    , @JsonSubTypes.Type(DmnFunctionCallExpression.class)
    , @JsonSubTypes.Type(DmnUnaryTestFunctionCallExpression.class)
    , @JsonSubTypes.Type(DmnEnumerationExpression.class)
    , @JsonSubTypes.Type(DmnHierarchyExpression.class)
    , @JsonSubTypes.Type(DmnAnyExpression.class)
    , @JsonSubTypes.Type(DmnAnnotationExpression.class)
})
public class DmnExpression {

    private String id;
    // Back references are left out when writing JSON and restored from the matching managed
    // reference on reading: "clause" from DmnInputClause and "rule" from DmnRule.
    @JsonBackReference("clause")
    private DmnClause clause;
    @JsonBackReference
    private DmnExpression parent;
    @JsonBackReference("rule")
    private DmnRule rule;

    public String getId() {
        return id;
    }

    public DmnClause getClause() {
        // A nested node asks its parent, recursively, so a child reports the root's clause even
        // when its own clause field is null or different.
        return getParent() == null ? clause : getParent().getClause();
    }

    public DmnExpression getParent() {
        return parent;
    }

    // Package-private and final, so only code in this package can attach a clause;
    // DmnInputClause.setExpression and DmnRule.addCondition call it.
    final void setClause(DmnClause clause) {
        this.clause = clause;
    }

    public DmnRule getRule() {
        return rule;
    }

    public void setRule(DmnRule rule) {
        this.rule = rule;
    }

    // Returns an empty string here; DmnInputClause.asText returns whatever the subclass gives for
    // its expression.
    public String asText()
    {
       return "";
    }

    @SuppressWarnings("unchecked")
    public <T> T accept(ExpressionVisitor<T> visitor)
    {
       // Visiting a plain DmnExpression throws UnsupportedOperationException, so each concrete
       // kind must override both accept methods.
       throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unchecked")
    public <T> T accept(DmnVisitor visitor)
    {
       throw new UnsupportedOperationException();
    }

    // Unlike the other isX tests below, this one is excluded from JSON output.
    @JsonIgnore
    public boolean isDataAcceptance()
    {
       return false;
    }
    public boolean isAny()
    {
       return false;
    }
    public boolean isLiteral()
    {
       return false;
    }
    public void setParent(DmnExpression parent) {
        this.parent = parent;
    }
    public DmnSimpleLiteralExpression asLiteral() {
       // Unchecked cast that throws ClassCastException on any other kind, so test isLiteral first.
       return (DmnSimpleLiteralExpression) this;
    }
    public boolean isReference() {
       return false;
    }
    public boolean isList() {
       return false;
    }
    public boolean isNegation() {
       return false;
    }
    public boolean isDisjunction() {
       return false;
    }
    public boolean isUnaryTestFunction() {
       return false;
    }
    public boolean isFunctionCall() {
       return false;
    }
    public boolean isComparison() {
       return false;
    }
    public boolean isUnaryComparison() {
       return false;
    }
    public boolean isLogical() {
       return false;
    }
    public boolean isAnnotation() {
       return false;
    }
    public boolean isArithmetic() {
       return false;
    }
    public boolean isArithmeticNegation() {
       return false;
    }
    public boolean isInterval()
    {
       return false;
    }
    public boolean isEnumeration()
    {
       return false;
    }
    public boolean isHierarchy()
    {
       return false;
    }
public DmnItemDefinition inferItemDefinition() {
   // Throws here; DmnInputClause.getItemDefinition depends on the subclass of its expression
   // overriding this.
   throw new UnsupportedOperationException();
}

}
