/*
 * Represents a call to a function identified by a FunctionId, with an ordered list of argument
 * expressions. It renders as "id(arg, arg)" and caches that text. Each argument's parent is set to
 * this call, and return-type inference is delegated to FunctionCallReturnTypeInferer.
 */
package com.zenvolor.dmn.expr;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.types.FunctionId;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName(value = "functionCall")
public class DmnFunctionCallExpression extends DmnExpression {
	
	protected FunctionId functionId;
	
	/**
	 * The list is created empty at construction, so getParameters is non-null even when the no-arg
	 * constructor is used; it returns this live list.
	 */
	@JsonManagedReference
	protected List<DmnExpression> parameters = new ArrayList<DmnExpression>();
	
	/**
	 * Holds the rendered text once it has been computed; Jackson skips it.
	 */
	@JsonIgnore
	protected String asText;
	
	public DmnFunctionCallExpression(FunctionId functionName, DmnExpression... expressions) {
		// The no-arg constructor runs first so that the parameter list already exists when the
		// arguments are added.
		this();
		this.functionId = functionName;
		initializeParameters(expressions);
	}
	
	@Override
	public String asText() {
		// After the first call the cached text is returned, so parameters added to the list
		// afterwards do not show up.
		if (asText != null) {
			return asText;
		}
		StringBuilder result = new StringBuilder(this.functionId.toString())
			.append("(");
		// The loop appends every parameter except the last with ", ", and the last is appended
		// alone. For an id printed as f with arguments a and b the text is "f(a, b)"; with no
		// arguments it is "f()".
		int size = this.getParameters().size();
		for (int i = 0; i < size-1; i++) {
			result.append(this.getParameters().get(i).asText()).append(", ");
		}
		if (!this.getParameters().isEmpty()) {
			result.append(this.getParameters().get(size-1).asText());
		}
		result.append(")");
		asText = result.toString();
		return asText;
	}
	
	@Override
	public String toString() {
		return "functionCall [" + asText() + "]";
	}
	
	/**
	 * Adds the arguments in order and makes this call the parent of each one.
	 */
	private void initializeParameters(DmnExpression... expressions) {
		for (DmnExpression dmnExpression : expressions) {
			parameters.add(dmnExpression);
			dmnExpression.setParent(this);
		}
	}
	
	protected DmnFunctionCallExpression() {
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

	public List<DmnExpression> getParameters() {
		return parameters;
	}
	
	public DmnExpression getParameter(int index) {
		return this.getParameters().get(index);
	}

	/**
	 * Returns the FunctionId, despite the method's name.
	 */
	public FunctionId getMethodName() {
		return functionId;
	}
	
	@Override
	public boolean isFunctionCall() {
		return true;
	}

	@Override
	public DmnItemDefinition inferItemDefinition() {
		// A new inferer is created on each call and given this whole call expression.
		return new FunctionCallReturnTypeInferer().inferItemDefinition(this);
	}

}
