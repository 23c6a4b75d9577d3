/*
 * Base class for binary expressions: it holds a left operand, an operator of type O and a right
 * operand, and renders them as "left op right". Both operand setters make this node the parent of
 * a non-null operand, and the constructor routes through those setters so that the links exist
 * from the start.
 */
package com.zenvolor.dmn.expr;

import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.types.DmnOperator;

public abstract class DmnGenericArithmeticExpression<O extends DmnOperator> extends DmnExpression {

	@JsonManagedReference
	private DmnExpression leftOperand;
	
	@JsonManagedReference
	private DmnExpression rightOperand;
	
	private O operator;
	
	/**
	 * The operator is set first and then each operand, through the parent-linking setters.
	 */
	public DmnGenericArithmeticExpression(DmnExpression leftOperand, O operator, DmnExpression rightOperand) {
		this();
		this.setOperator(operator);
		this.setLeftOperand(leftOperand);
		this.setRightOperand(rightOperand);
	}

	@Override
	public String asText() {
		// The text is rebuilt on every call rather than cached, and it needs both operands and the
		// operator to be non-null; for example, operands "a" and "b" with "+" give "a + b".
		return this.getLeftOperand().asText() + " " + operator.asText() + " " + this.getRightOperand().asText();
	}

	protected DmnGenericArithmeticExpression() {
		super();
	}

	public DmnExpression getLeftOperand() {
		return leftOperand;
	}

	public DmnExpression getRightOperand() {
		return rightOperand;
	}
	
	public O getOperator() {
		return operator;
	}

	public void setLeftOperand(DmnExpression leftOperand) {
		this.leftOperand = leftOperand;
		// A null operand is stored as null and gets no parent link.
		if (leftOperand != null) {
			this.leftOperand.setParent(this);
		}
	}

	public void setRightOperand(DmnExpression rightOperand) {
		this.rightOperand = rightOperand;
		if (rightOperand != null) {
			this.rightOperand.setParent(this);
		}
	}

	public void setOperator(O operator) {
		this.operator = operator;
	}
	
	/**
	 * Every subclass inherits this answer, so a DmnComparisonExpression also reports true here.
	 */
	@Override
	public boolean isArithmetic() {
		return true;
	}
}
