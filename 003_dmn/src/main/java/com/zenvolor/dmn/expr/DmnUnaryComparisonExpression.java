/*
 * Represents a comparison operator applied to a single operand, rendered as the operator text
 * followed by the operand text. It reports itself as both a unary comparison and a comparison. Its
 * item definition comes from the operand alone.
 */
package com.zenvolor.dmn.expr;

import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.types.ComparisonOperator;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

@JsonTypeName("unaryComparison")
public class DmnUnaryComparisonExpression extends DmnExpression {

	private ComparisonOperator operator;

	@JsonManagedReference
	private DmnExpression operand;

	public DmnUnaryComparisonExpression(ComparisonOperator operator, DmnExpression operand) {
		this();
		this.operator = operator;
		setOperand(operand);
	}

	public DmnUnaryComparisonExpression() {

	}

	public ComparisonOperator getOperator() {
		return operator;
	}

	public DmnExpression getOperand() {
		return operand;
	}

	public void setOperator(ComparisonOperator operator) {
		this.operator = operator;
	}

	public void setOperand(DmnExpression operand) {
		this.operand = operand;
		// Accepts null and then leaves no parent link, unlike the bound and operand setters in the
		// interval and negation classes.
		if (operand != null)
			operand.setParent(this);
	}

	@Override
	public <T> T accept(ExpressionVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public <T> T accept(DmnVisitor visitor) {
		return visitor.visit(this);
	}

	@Override
	public String asText() {
		// An operator whose text is ">" with the operand 5 gives "> 5"; a null operator or operand
		// throws here.
		return getOperator().asText() + " " + getOperand().asText();
	}

	@Override
	public String toString() {
		return "unary comparison [" + asText() + "]";
	}

	@Override
	public boolean isUnaryComparison() {
		return true;
	}

	@Override
	public boolean isComparison() {
		return true;
	}

	@Override
	public DmnItemDefinition inferItemDefinition() {
		// The operator plays no part in the type, so a test against a NUMBER literal is typed as
		// NUMBER.
		return operand.inferItemDefinition();
	}
}
