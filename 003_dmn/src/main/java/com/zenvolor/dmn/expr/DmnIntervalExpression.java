/*
 * Models an interval between two simple literal bounds, each end open or closed, as an expression
 * node. It renders itself in bracket notation, dispatches to both visitor kinds and takes its item
 * definition from the start bound. The bound setters also make this node the bound's parent, while
 * the four-argument constructor assigns the bound fields directly.
 */
package com.zenvolor.dmn.expr;

import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

@JsonTypeName("interval")
public class DmnIntervalExpression extends DmnExpression {

	@JsonManagedReference
	private DmnSimpleLiteralExpression start;

	@JsonManagedReference
	private DmnSimpleLiteralExpression end;

	private boolean openStart;

	private boolean openEnd;

	public DmnIntervalExpression(DmnSimpleLiteralExpression start, DmnSimpleLiteralExpression end, boolean openStart, boolean openEnd) {
		this();
		this.start = start;
		this.end = end;
		this.openEnd = openEnd;
		this.openStart = openStart;

	}

	public DmnIntervalExpression() {

	}

	@Override
	public String asText() {
		// A true open flag gives a parenthesis and false a square bracket, and a null bound prints
		// as a question mark: start 1, end 5 and openEnd true give "[1..5)".
		return (isOpenStart() ? "(" : "[") + (getStart() == null ? "?" : getStart().asText()) + ".." + (getEnd() == null ? "?" : getEnd().asText()) + (isOpenEnd() ? ")" : "]");
	}

	public DmnSimpleLiteralExpression getStart() {
		return start;
	}

	public DmnSimpleLiteralExpression getEnd() {
		return end;
	}

	public void setStart(DmnSimpleLiteralExpression start) {
		this.start = start;
		// Links the bound back to this interval; a null argument throws here after the field has
		// already been assigned.
		this.start.setParent(this);
	}

	public void setEnd(DmnSimpleLiteralExpression end) {
		this.end = end;
		this.end.setParent(this);
	}

	public boolean isOpenEnd() {
		return openEnd;
	}

	public boolean isOpenStart() {
		return openStart;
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
		return "interval [" + asText() + "]";
	}

	public void setIsOpenStart(boolean openStart) {
		this.openStart = openStart;
	}


	public void setIsOpenEnd(boolean openEnd) {
		this.openEnd = openEnd;
	}

	@Override
	public boolean isInterval() {
		return true;
	}

	@Override
	public DmnItemDefinition inferItemDefinition() {
		// Only the start bound decides the type and the end bound is not consulted, so a null
		// start makes this call throw.
		return start.inferItemDefinition();
	}


}
