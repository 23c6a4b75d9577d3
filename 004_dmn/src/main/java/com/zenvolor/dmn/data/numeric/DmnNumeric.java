package com.zenvolor.dmn.data.numeric;

import com.zenvolor.dmn.data.DmnComparable;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnLogical;

/**
 * Interface for collecting DMN numbers, ranges and unions of both.
 *
 * The methods join, includes, add, subtract, subtractFrom, multiply, divideBy, divide, max, min, negation,
 * absolute value, rounding (half-even, up, down), ceiling, floor and integer are numeric operations.
 */
public interface DmnNumeric extends DmnObject, DmnComparable<DmnNumeric> {

	public DmnNumeric join(DmnNumeric other);

	public boolean includes(DmnNumeric other);

	public DmnNumeric add(DmnNumeric other);

	public DmnNumeric subtract(DmnNumeric other);

	/**
	 * Computes other minus this, the reverse of subtract.
	 */
	public DmnNumeric subtractFrom(DmnNumeric other);

	public DmnNumeric multiply(DmnNumeric other);

	public DmnNumeric divideBy(DmnNumeric other);

	/**
	 * Computes other divided by this, the reverse of divideBy.
	 */
	public DmnNumeric divide(DmnNumeric other);

	public DmnNumeric max(DmnNumeric other);

	public DmnNumeric min(DmnNumeric other);

	public DmnNumeric abs();

	public DmnNumeric negated();

	public DmnNumeric round(DmnNumber digits);

	public DmnNumeric roundDown(DmnNumber digits);

	public DmnNumeric roundUp(DmnNumber digits);

	public DmnNumeric ceiling();

	public DmnNumeric floor();

	public DmnNumeric integer();

	/**
	 * For a plain number, a zero base with a negative exponent returns null.
	 */
	public DmnNumeric power(DmnNumeric exponent);

	/**
	 * Computes base raised to this, the reverse of power.
	 */
	public DmnNumeric powerOf(DmnNumeric base);

	public DmnNumeric modulo(DmnNumeric divisor);

	/**
	 * Computes dividend modulo this, the reverse of modulo.
	 */
	public DmnNumeric moduloOf(DmnNumeric dividend);

	public DmnNumeric percent();

	public DmnLogical isNegative();

	public DmnLogical isPositive();

}
