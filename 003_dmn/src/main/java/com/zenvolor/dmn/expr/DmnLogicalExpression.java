/*
 * Represents a binary logical combination of two operand expressions, reusing the generic
 * arithmetic base class to hold the operands and operator, and always types itself as BOOLEAN
 * whatever the operands are.
 */
package com.zenvolor.dmn.expr;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.expr.types.LogicalOperator;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

@JsonTypeName("logical")
public class DmnLogicalExpression extends DmnGenericArithmeticExpression<LogicalOperator> {

	public DmnLogicalExpression(DmnExpression leftOperand, LogicalOperator operator, DmnExpression rightOperand) {
		super(leftOperand, operator, rightOperand);
	}

	public DmnLogicalExpression() {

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
		return "logical [" + asText() + "]";
	}

	@Override
	public boolean isLogical() {
		return true;
	}

	@Override
	public DmnItemDefinition inferItemDefinition() {
		// A new definition is built on each call, so a caller can change the result without
		// affecting later calls.
		DmnItemDefinition result = new DmnItemDefinition();
		result.setDataType(LiteralDataType.BOOLEAN);
		return result;
	}
}
