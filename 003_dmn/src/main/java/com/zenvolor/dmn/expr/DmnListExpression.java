/*
 * Holds an ordered list of child expressions and links each one to this list as its parent when it
 * is added. It renders the list as comma-separated text in square brackets. That text is computed
 * once and cached, so elements added after the first asText call never appear in later text. The
 * item definition is a list-flagged copy of the first element's definition, or a list of NONE when
 * the list is empty.
 */
package com.zenvolor.dmn.expr;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@JsonTypeName("list")
public class DmnListExpression extends DmnExpression {

	@JsonManagedReference
	private List<DmnExpression> value = new ArrayList<>();

	@JsonIgnore
	protected String asText;

	public DmnListExpression(DmnExpression... expressions) {
		// Wraps the varargs in a list and delegates, so each element still passes through
		// addElement.
		this(Arrays.asList(expressions));
	}

	private void initializeExpressions(List<DmnExpression> expressions) {
		for (DmnExpression dmnExpression : expressions) {
			addElement(dmnExpression);
		}
	}

	/**
	 * Method can be used while list is not yet linked with a parent
	 * @param dmnExpression The dmnExpression to be added
	 */
	public void addElement(DmnExpression dmnExpression){
		value.add(dmnExpression);
		// The parent link is set here for every element on every constructor path, since both
		// public constructors end in this method.
		dmnExpression.setParent(this);
	}

	private DmnListExpression() {

	}

	public DmnListExpression(List<DmnExpression> expressions) {
		this();
		initializeExpressions(expressions);
	}

	@Override
	public String asText() {
		if (asText != null) {
			return asText;
		}

		StringBuilder result = new StringBuilder("[");

		int size = getExpressions().size();
		// Appends every element except the last with a trailing comma and space, then appends the
		// last one alone: elements a, b, c give "[a, b, c]", and an empty list gives "[]".
		for (int i = 0; i < size - 1; ++i) {
			result.append(getExpressions().get(i).asText()).append(", ");
		}

		if (!getExpressions().isEmpty())
			result.append(getExpressions().get(size - 1).asText());

		result.append("]");
		asText = result.toString();

		return asText;
	}

	public List<DmnExpression> getExpressions() {
		return value;
	}

	@Override
	public String toString() {
		return "list [" + asText() + "]";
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
	public boolean isList() {
		return true;
	}

	public DmnExpression getExpression(int index) {
		return getExpressions().get(index);
	}

	@Override
	public DmnItemDefinition inferItemDefinition() {

		DmnItemDefinition result;
		if (getExpressions().isEmpty()) {
			result = new DmnItemDefinition();
			result.setDataType(LiteralDataType.NONE);
		} else {
			// Setting the list flag on a copy leaves the first element's own definition unchanged;
			// elements after the first are not checked.
			result = getExpression(0).inferItemDefinition().copy();
		}

		result.setIsList(true);

		return result;

	}


}
