/*
 * Represents unary minus applied to one operand. The operand's parent is set to this node, its
 * text is prefixed with a dash, and its type is inferred from the operand.
 */
package com.zenvolor.dmn.expr;

import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

@JsonTypeName(value = "arithmeticNegation")
public class DmnArithmeticNegationExpression extends DmnExpression {

	/**
	 * The forward side of a Jackson managed/back reference pair, so the operand is serialized as a
	 * child of this node.
	 */
	@JsonManagedReference
	private DmnExpression operand;
	
	public DmnArithmeticNegationExpression(DmnExpression operand) {
		// The operand is set through setOperand so that its parent link points back to this node.
		this();
		this.setOperand(operand);
	}
	
	private void setOperand(DmnExpression operand) {
		this.operand = operand;
		// A null operand is stored without a parent link, but asText and inferItemDefinition then
		// have nothing to call.
		if (operand != null) {
			this.operand.setParent(this);
		}
	}

	@SuppressWarnings("unused")
	private DmnArithmeticNegationExpression() {
		super();
	}

	@Override
	public String asText() {
		// For an operand rendered as "x", the result is "- x", with a space after the dash.
		return "- " + this.getOperand().asText();
	}

	public DmnExpression getOperand() {
		return operand;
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
	public String toString() {
		return "arithmetic negation [" + asText() + "]";
	}
	
	@Override
	public boolean isArithmeticNegation() {
		return true;
	}
	
	@Override
	public DmnItemDefinition inferItemDefinition() {
		return getOperand().inferItemDefinition();
	}
}
