/*
 * Represents a function call used as a unary test, whose first argument is implicit and rendered
 * as a question mark ahead of the explicit parameters. The built text is cached in the inherited
 * asText field.
 */
package com.zenvolor.dmn.expr;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.types.FunctionId;
import com.zenvolor.dmn.xml.DmnVisitor;

import java.util.ArrayList;
import java.util.StringJoiner;

@JsonTypeName("unaryTestFunctionCall")
public class DmnUnaryTestFunctionCallExpression extends DmnFunctionCallExpression {

	public DmnUnaryTestFunctionCallExpression() {

	}

	public DmnUnaryTestFunctionCallExpression(FunctionId functionName, DmnExpression... expressions) {
		super(functionName, expressions);
	}

	@Override
	public String asText() {
		if (asText != null) {
			return asText;
		}

		StringBuilder result = new StringBuilder(functionId.toString());
		result.append("(");

		StringJoiner paramsAsText = new StringJoiner(", ");

		// The placeholder always comes first, so the parameters "a" and 5 render as the arguments
		// (?, "a", 5).
		paramsAsText.add("?");

		for (DmnExpression paramExpression : getParameters()) {
			paramsAsText.add(paramExpression.asText());
		}
		result.append(paramsAsText);

		result.append(")");
		// Stores the text in the cache and returns it in one step; changing the function or
		// parameters afterwards does not update the cached text.
		return asText = result.toString();
	}

	@Override
	public String toString() {
		return "unaryTestFunctionCall [" + asText() + "]";
	}

	@Override
	public <T> T accept(ExpressionVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public <T> T accept(DmnVisitor visitor) {
		return visitor.visit(this);
	}

	public void setFunctionName(FunctionId functionName) {
		this.functionId = functionName;
	}

	public void setParameter(DmnExpression parameter) {
		// Replaces any existing parameters with a new list that holds only this one, and makes
		// this node its parent.
		this.parameters = new ArrayList<>();
		this.parameters.add(parameter);
		parameter.setParent(this);
	}

	@Override
	public boolean isUnaryTestFunction() {
		return true;
	}
}
