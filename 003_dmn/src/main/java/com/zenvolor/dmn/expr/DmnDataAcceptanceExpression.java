/*
 * Represents a data-acceptance test (valid, invalid, defined or undefined), stored as one enum
 * value whose camel-case name is the expression's text.
 */
package com.zenvolor.dmn.expr;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.xml.DmnVisitor;

@JsonTypeName(value = "dataAcceptance")
public class DmnDataAcceptanceExpression extends DmnExpression {
	
	/**
	 * Each constant carries its text form, so IS_DEFINED renders as "isDefined".
	 */
	public static enum DataAcceptanceType {
		
		IS_VALID("isValid"),
		IS_INVALID("isInvalid"),
		IS_DEFINED("isDefined"),
		IS_UNDEFINED("isUndefined");
		
		String name;
		
		private DataAcceptanceType(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
		
	}
	
	private DataAcceptanceType value;
	
	public DmnDataAcceptanceExpression(DataAcceptanceType dataAcceptanceType) {
		this();
		value = dataAcceptanceType;
	}

	@Override
	public String asText() {
		// Requires value to be set; the private no-arg constructor leaves it null until
		// setDataAcceptanceType is called.
		return this.value.toString();
	}

	/**
	 * Jackson omits this always-true flag from JSON output.
	 */
	@Override
	@JsonIgnore
	public boolean isDataAcceptance() {
		return true;
	}
	
	@SuppressWarnings("unused")
	private DmnDataAcceptanceExpression() {
		super();
	}
	
	public DataAcceptanceType getDataAcceptanceType() {
		return value;
	}
	
	public void setDataAcceptanceType(DataAcceptanceType type) {
		value = type;
	}

	/**
	 * Both overloads ignore this object. The overload is chosen by the argument's static type, so
	 * an instance passed as a DmnExpression reaches the version below and gets null.
	 */
	public Object getType(DmnDataAcceptanceExpression exp) {
		return exp.getDataAcceptanceType();
	}
	
	public Object getType(DmnExpression exp) {
		return null;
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
		return "data acceptance [" + asText() + "]";
	}

}
