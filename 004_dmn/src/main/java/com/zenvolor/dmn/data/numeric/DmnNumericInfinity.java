/*
 * Represents the two infinite numeric values as a label string held in two shared constants. Every
 * operation picks its result sign by checking which constant this equals, together with the sign
 * of the other operand. The comparisons all build on isLessThan. The min, max and arithmetic
 * methods first check that the other operand is a finite DmnNumber or an infinity, and throw
 * IllegalStateException when it is neither or when the combination is undefined. Modulo and power
 * pass operands of other numeric kinds to that operand's moduloOf or powerOf, and join works
 * through a DmnVariableNumber.
 */
package com.zenvolor.dmn.data.numeric;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnPrimitiveObject;
import com.zenvolor.dmn.data.variable.DmnVariableNumber;

@JsonTypeName("numericInfinity")
public class DmnNumericInfinity extends DmnPrimitiveObject implements DmnNumeric {

	/**
	 * Holds either "negativeInfinity" or "positiveInfinity", which is what getValue and toString
	 * return.
	 */
	private String value;

	@SuppressWarnings("unused")
	private DmnNumericInfinity() {
		//required for Jackson serialization and deserialization
	}
		
	private DmnNumericInfinity(String value) {
		this.value = value;
	}
	
	/**
	 * The private constructor builds only these two instances, and every sign test compares
	 * against them with equals.
	 */
	public static DmnNumericInfinity NEGATIVE_INFINITY = new DmnNumericInfinity("negativeInfinity");
	public static DmnNumericInfinity POSITIVE_INFINITY = new DmnNumericInfinity("positiveInfinity");
	
	@Override
	public String getValue() {
		return value;
	}

	public boolean isPositiveInfinity() {
		return this.equals(POSITIVE_INFINITY);
	}

	public boolean isNegativeInfinity() {
		return this.equals(NEGATIVE_INFINITY);
	}

	@Override
	public DmnNumeric join(DmnNumeric other) {
		// Wraps this in a DmnVariableNumber, combines the other operand into it, then condenses
		// the combined value.
		return new DmnVariableNumber(this).combineWith(other).condense();
	}

	@Override
	public boolean includes(DmnNumeric other) {
		// An infinity includes only itself, so it does not include any finite number or the
		// opposite infinity.
		return this.equals(other);
	}

	@Override
	public String toString() {
		return getValue().toString();
	}
		
	/**
	 * Accepts only a finite DmnNumber or an infinity; any other DmnNumeric kind throws.
	 */
	private void validateType(DmnNumeric other) {
		if(other instanceof DmnNumericInfinity) return;
		if(other instanceof DmnNumber) return;
		
		throw new IllegalStateException();
	}

	/**
	 * Adding opposite infinities has no defined result, so only an infinity of the
	 * same sign or a finite number may pass.
	 */
	private void validateArgument(DmnNumeric other) {
		validateType(other);
		
		if(other instanceof DmnNumericInfinity) {
			// For example, positive plus negative infinity throws, while positive plus positive
			// infinity passes.
			boolean	areNegAndPosInfMixed = !other.equals(this);
			if(areNegAndPosInfMixed) {
				throw new IllegalStateException();
			}
		}
	}
	
	@Override
	public DmnVariableNumber asVariableObject() {
		return new DmnVariableNumber(this);
	}

	@Override
	public com.zenvolor.dmn.data.basic.DmnBoolean isEqualTo(DmnNumeric otherNumeric) {
		return new DmnBoolean(this.equals(otherNumeric));
	}

	@Override
	public DmnBoolean isLessThanOrEqualTo(DmnNumeric otherNumeric) {
		return isLessThan(otherNumeric).or(isEqualTo(otherNumeric));
	}

	@Override
	public DmnBoolean isGreaterThanOrEqualTo(DmnNumeric otherNumeric) {
		return isGreaterThan(otherNumeric).or(isEqualTo(otherNumeric));
	}

	@Override
	public DmnBoolean isLessThan(DmnNumeric otherNumeric) {
		// Equal infinities are not less than each other, negative infinity is less than anything
		// else, and positive infinity is less than nothing; isGreaterThan and the or-equal
		// variants derive from this.
		if(this.equals(otherNumeric)) {
			return DmnBoolean.FALSE;
		}
		else if(this.equals(NEGATIVE_INFINITY)) {
			return DmnBoolean.TRUE;
		}
		else if(this.equals(POSITIVE_INFINITY)) {
			return DmnBoolean.FALSE;
		}
		else {
			throw new IllegalStateException();
		}
	}

	@Override
	public DmnBoolean isGreaterThan(DmnNumeric otherNumeric) {
		if(this.equals(otherNumeric)) {
			return DmnBoolean.FALSE;
		}
		
		// For example, POSITIVE_INFINITY.isGreaterThan(5) gets FALSE from isLessThan, which
		// negates to TRUE.
		return isLessThan(otherNumeric).not();
	}

	@Override
	public DmnNumeric max(DmnNumeric other) {
		validateType(other);
		
		// Negative infinity never wins a max, so the other operand is returned; positive infinity
		// always wins.
		if(this.equals(NEGATIVE_INFINITY)){
			return other;
		}
		else if(this.equals(POSITIVE_INFINITY)) {
			return this;
		}
		else {
			throw new IllegalStateException();
		}
	}

	@Override
	public DmnNumeric min(DmnNumeric other) {
		validateType(other);
		if(this.equals(NEGATIVE_INFINITY)){
			return this;
		}
		else if(this.equals(POSITIVE_INFINITY)) {
			return other;
		}
		else {
			throw new IllegalStateException();
		}
	}

	@Override
	public DmnNumeric add(DmnNumeric other) {
		validateArgument(other);
		return this;
	}

	@Override
	public DmnNumeric subtract(DmnNumeric other) {
		validateType(other);
		// Subtracting an equal infinity has no defined result and throws; otherwise the result
		// keeps this sign, e.g. +inf − 3 and +inf − (−inf) both give +inf.
		if(equals(other)) {
			throw new IllegalStateException();
		}
		return this;
	}
	
	@Override
	public DmnNumeric subtractFrom(DmnNumeric other) {
		validateType(other);
		if(equals(other)) {
			throw new IllegalStateException();
		}
		// This computes other − this, so the sign flips: 3 − (+inf) gives −inf.
		return equals(POSITIVE_INFINITY) ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
	}

	@Override
	public DmnNumeric multiply(DmnNumeric other) {
		validateType(other);
		if(other instanceof DmnNumericInfinity) {
			// Like signs give positive infinity, e.g. −inf × −inf = +inf. A finite factor keeps
			// this sign unless it is negative, and since only isNegative is checked, zero keeps
			// the sign too.
			return equals(other) ? POSITIVE_INFINITY : NEGATIVE_INFINITY;
		}
		DmnNumber otherNumber = (DmnNumber) other;
		if(equals(POSITIVE_INFINITY)) {
			if(otherNumber.isNegative().isTrue()) {
				return NEGATIVE_INFINITY;
			}
			else {
				return POSITIVE_INFINITY;
			}
		}
		else {
			if(otherNumber.isNegative().isTrue()) {
				return POSITIVE_INFINITY;
			}
			else {
				return NEGATIVE_INFINITY;
			}
		}
	}

	@Override
	public DmnNumeric divideBy(DmnNumeric other) {
		validateType(other);
		if(other instanceof DmnNumericInfinity) {
			// Two infinities give 1 when their signs match and −1 when they differ; a finite
			// divisor follows the same sign rule as multiply.
			return equals(other) ? new DmnNumber(1) : new DmnNumber(-1);
		}
		if(other instanceof DmnNumericInfinity) {
			return new DmnNumber(1);
		}
			
		DmnNumber otherNumber = (DmnNumber) other;
		if(equals(POSITIVE_INFINITY)) {
			if(otherNumber.isNegative().isTrue()) {
				return NEGATIVE_INFINITY;
			}
			else {
				return POSITIVE_INFINITY;
			}
		}
		else {
			if(otherNumber.isNegative().isTrue()) {
				return POSITIVE_INFINITY;
			}
			else {
				return NEGATIVE_INFINITY;
			}
		}
	}
	
	@Override
	public DmnNumeric divide(DmnNumeric other) {
		validateArgument(other);
		// After validateArgument, an infinity argument can only have this sign, which gives 1; a
		// finite argument gives 0.
		if(other instanceof DmnNumericInfinity) {
			return new DmnNumber(1);
		}
		else {
			return new DmnNumber(0);
		}
	}

	@Override
	public DmnNumeric abs() {
		return POSITIVE_INFINITY;
	}

	@Override
	public DmnNumeric negated() {
		return isNegativeInfinity() ? POSITIVE_INFINITY : NEGATIVE_INFINITY;
	}

	/**
	 * Rounding, ceiling, floor and integer part all leave an infinity unchanged.
	 */
	@Override
	public DmnNumeric round(DmnNumber digits) {
		return this;
	}

	@Override
	public DmnNumeric roundDown(DmnNumber digits) {
		return this;
	}

	@Override
	public DmnNumeric roundUp(DmnNumber digits) {
		return this;
	}

	@Override
	public DmnNumeric ceiling() {
		return this;
	}

	@Override
	public DmnNumeric floor() {
		return this;
	}

	@Override
	public DmnNumeric integer() {
		return this;
	}

	@Override
	public DmnNumeric modulo(DmnNumeric divisor) {
		// A finite or infinite divisor yields the range from zero to the divisor rather than a
		// single value; other kinds hand off to divisor.moduloOf(this).
		if(divisor instanceof DmnNumber || divisor instanceof DmnNumericInfinity) {
			return DmnNumericRange.from(DmnNumber.zero(), divisor);
		}
		else {
			return divisor.moduloOf(this);
		}
	}
	
	@Override
	public DmnNumeric moduloOf(DmnNumeric dividend) {
		if(dividend instanceof DmnNumber || dividend instanceof DmnNumericInfinity) {
			// When the dividend and this infinity report the same isPositive value, the dividend
			// is returned, otherwise this infinity.
			return isPositive().equals(dividend.isPositive()) ? dividend : this;
		}
		else {
			return dividend.modulo(this);
		}
	}

	@Override
	public DmnNumeric power(DmnNumeric exponent) {
		if(exponent instanceof DmnNumber) {
			DmnNumber numberExponent = (DmnNumber) exponent;
			
			if(numberExponent.isNegative().isTrue()) {
				// A negative exponent is turned into 1 divided by this raised to the negated
				// exponent, e.g. (−inf)^−3 becomes 1 / (−inf)^3.
				return new DmnNumber(1).divideBy(this.power(numberExponent.negated()));
			}
			else if(numberExponent.isZero()) {
				return new DmnNumber(1);
			}
			else {
				if(this.isPositiveInfinity()) {
					return this;
				}
				else {
					// Negative infinity raised to an even exponent gives +inf and to an odd one
					// gives −inf, e.g. (−inf)^2 = +inf.
					return numberExponent.isEven().isTrue() ? POSITIVE_INFINITY : NEGATIVE_INFINITY;
				}
			}
		}
		else if(exponent instanceof DmnNumericInfinity) {
			DmnNumericInfinity infinityExponent = (DmnNumericInfinity) exponent;
			
			// With an infinite exponent, a negative one gives zero and a positive one gives
			// positive infinity, whatever the sign of this.
			if(infinityExponent.isNegative().isTrue()) {
				return DmnNumber.zero();
			}
			else {
				return POSITIVE_INFINITY;
			}
		}
		else {
			return exponent.powerOf(this);
		}
	}

	@Override
	public DmnNumeric powerOf(DmnNumeric base) {
		if(base instanceof DmnNumber) {
			DmnNumber baseNumber = (DmnNumber) base;
			
			// Computes base^this. A zero base gives zero. A base strictly between −1 and 1 shrinks
			// to zero under +inf and grows to +inf under −inf, e.g. 0.5^(−inf) = +inf; any other
			// base does the reverse, e.g. 2^(+inf) = +inf.
			if(baseNumber.equals(DmnNumber.zero())) {
				return DmnNumber.zero();
			}
			else if(baseNumber.isLessThan(new DmnNumber(1)).allTrue() && baseNumber.isGreaterThan(new DmnNumber(-1)).allTrue()) {
				return isPositiveInfinity() ? DmnNumber.zero() : POSITIVE_INFINITY;
			}
			else {
				return isNegativeInfinity() ? DmnNumber.zero() : POSITIVE_INFINITY;
			}
		}
		else if(base instanceof DmnNumericInfinity) {
			return isNegativeInfinity() ? DmnNumber.zero() : POSITIVE_INFINITY;
		}
		else {
			return base.power(this);
		}
	}

	@Override
	public DmnNumeric percent() {
		return this;
	}

	@Override
	public DmnBoolean isNegative() {
		// The sign tests wrap the constant comparison in a new DmnBoolean, which moduloOf and
		// power rely on.
		return new DmnBoolean(isNegativeInfinity());
	}

	@Override
	public DmnBoolean isPositive() {
		return new DmnBoolean(isPositiveInfinity());
	}
}
