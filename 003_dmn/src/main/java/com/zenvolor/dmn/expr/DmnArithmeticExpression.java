/*
 * Represents a binary arithmetic expression whose operator is an ArithmeticOperator. Operand
 * storage, parent linking and text rendering come from the generic base class, and this class adds
 * visitor dispatch and type inference.
 */
package com.zenvolor.dmn.expr;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.types.ArithmeticOperator;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

@JsonTypeName(value = "arithmetic")
public class DmnArithmeticExpression extends DmnGenericArithmeticExpression<ArithmeticOperator> {

	public DmnArithmeticExpression(DmnExpression leftOperand, ArithmeticOperator operator, DmnExpression rightOperand) {
		super(leftOperand, operator, rightOperand);
	}
	
	/**
	 * This constructor is not called from code; it leaves the operands and the operator null.
	 */
	@SuppressWarnings("unused")
	private DmnArithmeticExpression() {
		super();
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
		return "arithmetic [" + asText() + "]";
	}
	
	@Override
	public boolean isArithmetic() {
		return true;
	}
	
	/**
	 * The result type is taken from the left operand alone, and the right operand is never
	 * consulted; for example, in "x + 1" the type is whatever x infers to.
	 */
	@Override
	public DmnItemDefinition inferItemDefinition() {
		return this.getLeftOperand().inferItemDefinition();
	}


}
