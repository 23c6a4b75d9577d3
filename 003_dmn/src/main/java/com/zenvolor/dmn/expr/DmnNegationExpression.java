/*
 * Wraps a single expression as its logical negation, rendered as not(...). It makes the wrapped
 * expression's parent this node, and its item definition is taken unchanged from the wrapped
 * expression.
 */
package com.zenvolor.dmn.expr;

import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

@JsonTypeName("negation")
public class DmnNegationExpression extends DmnExpression {

	@JsonManagedReference
	private DmnExpression operand;

	public DmnNegationExpression() {

	}

	public DmnNegationExpression(DmnExpression childExpression) {
		this();
		setNegatedExpression(childExpression);
	}

	public void setNegatedExpression(DmnExpression childExpression) {
		this.operand = childExpression;
		// A null child throws here, after the field has been assigned.
		this.operand.setParent(this);
	}

	public DmnExpression getNegatedExpression() {
		return operand;
	}

	@Override
	public String asText() {
		// An operand rendered as a gives "not(a)"; with no operand set, as after the no-argument
		// constructor, this call throws.
		return "not(" + getNegatedExpression().asText() + ")";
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
		return "negation [" + asText() + "]";
	}

	@Override
	public boolean isNegation() {
		return true;
	}

	@Override
	public DmnItemDefinition inferItemDefinition() {
		return operand.inferItemDefinition();
	}
}
