/*
 * Builds the text of a WITH DATA CATEGORY clause, which SOQuery's builder appends as it stands.
 * dataCategory creates the expression and returns an inner selector. One of the selector's four
 * methods appends an operator and a location, then hands back the enclosing expression.
 */
package com.zenretor.product.integration.salesforce.query.builder;

public class WithExpression {
	private String expressionStub;

	/**
	 * Example: dataCategory("Region").at("Europe") gives " WITH DATA CATEGORY Region AT Europe",
	 * with a leading space for appending.
	 */
	public static DataCategorySelection dataCategory(String category) {
		WithExpression exp = new WithExpression();
		exp.setExpressionStub(String.format(" WITH DATA CATEGORY %s", category));
		return exp.new DataCategorySelection();
	}

	public String getExpressionStub() {
		return expressionStub;
	}

	public void setExpressionStub(String expressionStub) {
		this.expressionStub = expressionStub;
	}

	public class DataCategorySelection {
		public WithExpression at(String location) {
			// Each selector method appends to the enclosing expression's stub, so calling more
			// than one of them on the same selector adds more than one operator.
			expressionStub += String.format(" AT %s", location);
			return WithExpression.this;
		}

		public WithExpression above(String location) {
			expressionStub += String.format(" ABOVE %s", location);
			return WithExpression.this;
		}

		public WithExpression below(String location) {
			expressionStub += String.format(" BELOW %s", location);
			return WithExpression.this;
		}

		public WithExpression aboveOrBelow(String location) {
			expressionStub += String.format(" ABOVE_OR_BELOW %s", location);
			return WithExpression.this;
		}
	}
}
