/*
 * Represents the "any" entry, which matches every value. It renders as a dash, answers true to
 * isAny, and reports a data type of NONE.
 */
package com.zenvolor.dmn.expr;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

@JsonTypeName(value = "any")
public class DmnAnyExpression extends DmnExpression {	
		
	/**
	 * The text that asText returns, which also appears inside toString as "ANY [-]".
	 */
	private static final String ANY_AS_STRING = "-";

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
		return ANY_AS_STRING;
	}
	
	@Override
	public String toString() {
		return "ANY [" + asText() + "]";
	}
	
	@Override
	public boolean isAny() {
		return true;
	}
	
	/**
	 * Builds a new definition on each call, so callers may modify the result without affecting any
	 * other caller.
	 */
	@Override
	public DmnItemDefinition inferItemDefinition() {
		DmnItemDefinition noneType = new DmnItemDefinition();
		noneType.setDataType(LiteralDataType.NONE);
		return noneType;
	}
}
