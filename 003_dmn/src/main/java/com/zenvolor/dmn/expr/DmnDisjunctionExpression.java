/*
 * Represents an OR of several expressions held by the list base class. It renders them joined by "
 * | " and takes its type from the first operand.
 */
package com.zenvolor.dmn.expr;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

import java.util.Arrays;
import java.util.List;

@JsonTypeName(value = "disjunction")
public class DmnDisjunctionExpression extends DmnListExpression {

	@SuppressWarnings("unused")
	private DmnDisjunctionExpression() {
		super();
	}
	
	public DmnDisjunctionExpression(List<DmnExpression> expressions) {
		super(expressions);
	}
	
	public DmnDisjunctionExpression(DmnExpression... expressions) {
		this(Arrays.asList(expressions));
	}
	
	@Override
	public String asText() {
		// The text is cached in the inherited field after the first call, so operands changed
		// later are not reflected in it.
		if (asText != null) {
			return asText;
		}
		StringBuilder result = new StringBuilder();
		int size = this.getExpressions().size();
		// The loop appends all operands except the last, each followed by " | ", and the last
		// operand is appended alone: [a,b,c] gives "a | b | c", and an empty list gives "".
		for (int i = 0; i < size-1; i++) {
			result.append(this.getExpressions().get(i).asText()).append(" | ");
		}
		if (!this.getExpressions().isEmpty()) {
			result.append(this.getExpressions().get(size-1).asText());
		}
		asText = result.toString();
		return asText;
	}
	
	@Override
	public String toString() {
		return "disjunction [" + asText() + "]";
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
	public boolean isDisjunction() {
		return true;
	}

	/**
	 * Only the first operand is used, so at least one operand must be present.
	 */
	@Override
	public DmnItemDefinition inferItemDefinition() {
		// Assumes that the expressions of all operands are of the same type.
		return this.getExpression(0).inferItemDefinition();
	}
}
