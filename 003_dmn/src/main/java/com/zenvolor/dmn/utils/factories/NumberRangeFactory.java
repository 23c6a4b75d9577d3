package com.zenvolor.dmn.utils.factories;

/**
 * Creates a number range object out of a DmnExpression.
 */
public class NumberRangeFactory extends GenericRangeFactory<Double> {

	public NumberRangeFactory() {
		// Unbounded by default, so a one-sided comparison leaves the other side infinite.
		super(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
	}
}
