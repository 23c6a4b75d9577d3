/*
 * Represents a binary comparison whose operator is a ComparisonOperator. It renders as "left op
 * right" through the base class, and it always infers a boolean type regardless of its operands.
 */
package com.zenvolor.dmn.expr;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.types.ComparisonOperator;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

@JsonTypeName(value = "comparison")
public class DmnComparisonExpression extends DmnGenericArithmeticExpression<ComparisonOperator> {
	
	public DmnComparisonExpression(DmnExpression leftOperand, ComparisonOperator operator, DmnExpression rightOperand) {
		super(leftOperand, operator, rightOperand);
	}

	@SuppressWarnings("unused")
	private DmnComparisonExpression() {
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
		return "comparison [" + asText() + "]";
	}

	@Override
	public boolean isComparison() {
		return true;
	}
	
	/**
	 * The operand types are ignored: "a < b" is BOOLEAN whether a and b are numbers or dates. A
	 * new definition is built on each call.
	 */
	@Override
	public DmnItemDefinition inferItemDefinition() {
		DmnItemDefinition result = new DmnItemDefinition();
		result.setDataType(LiteralDataType.BOOLEAN);
		return result;
	}
}
