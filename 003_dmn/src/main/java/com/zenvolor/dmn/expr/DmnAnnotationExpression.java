/*
 * Represents an annotation as an ordered list of child expressions that are rendered together as
 * one space-separated text. It is also linked to a DmnAnnotationDefinition, which is kept out of
 * JSON output.
 */
package com.zenvolor.dmn.expr;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnAnnotationDefinition;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.xml.DmnVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@JsonTypeName(value = "annotation")
public class DmnAnnotationExpression extends DmnExpression {

	/**
	 * Jackson skips this field, so the annotation definition is neither written out nor restored
	 * and must be set again with its setter.
	 */
	@JsonIgnore
	private DmnAnnotationDefinition annotationDefinition;
	private List<DmnExpression> elements;
	
	/**
	 * The private no-arg constructor leaves elements null; addElement creates the list on first
	 * use.
	 */
	@SuppressWarnings("unused")
	private DmnAnnotationExpression() {
		super();
	}
	
	/**
	 * Copies the given collection, so later changes to the caller's collection do not affect this
	 * expression.
	 */
	public DmnAnnotationExpression(Collection<DmnExpression> elements) {
		super();
		this.elements = new ArrayList<DmnExpression>(elements);
	}
	
	public DmnAnnotationExpression(DmnExpression... elements) {
		this(Arrays.asList(elements));
	}
	
	@Override
	public <T> T accept(ExpressionVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public <T> T accept(DmnVisitor visitor) {
		return visitor.visit(this);
	}

	public DmnAnnotationDefinition getAnnotationDefinition() {
		return annotationDefinition;
	}

	public void setAnnotationDefinition(DmnAnnotationDefinition annotationDefinition) {
		this.annotationDefinition = annotationDefinition;
	}

	public List<DmnExpression> getElements() {
		return elements;
	}

	/**
	 * Stores the list as given, without copying it, unlike the constructor.
	 */
	public void setElements(List<DmnExpression> elements) {
		this.elements = elements;
	}

	@Override
	public String asText() {
		// Requires elements to be non-null. The texts are joined with single spaces and trimmed,
		// so "a" and "b" become "a b", and an empty list gives "".
		StringBuilder builder = new StringBuilder();
		for (DmnExpression expr : elements) {
			builder.append(expr.asText());
			builder.append(" "); //only adds white space between elements
		}
		return builder.toString().trim();
	}
	
	@Override
	public boolean isAnnotation() {
		return true;
	}

	public void addElement(DmnExpression expr) {
		if(this.getElements() == null) {
			this.setElements(new ArrayList<DmnExpression>());
		}
		this.getElements().add(expr);
	}
	
	/**
	 * The index must lie within the list; otherwise List.get throws IndexOutOfBoundsException.
	 */
	public DmnExpression getElement(int i) {
		return this.getElements().get(i);
	}
}
