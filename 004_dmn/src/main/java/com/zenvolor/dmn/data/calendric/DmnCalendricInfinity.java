/*
 * Models the two calendric endpoints, negative and positive infinity, which are told apart by a
 * string label. Date and time parts return fixed bounds: the latest values for positive infinity
 * and the earliest for negative. Additions return the receiver unchanged, and every difference
 * goes through one helper that yields numeric infinity. Ordering is worked out from equality with
 * the two constants, and join goes through a DmnVariableDateTime wrapper.
 */
package com.zenvolor.dmn.data.calendric;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.basic.DmnPrimitiveObject;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.data.numeric.DmnNumeric;
import com.zenvolor.dmn.data.numeric.DmnNumericInfinity;
import com.zenvolor.dmn.data.variable.DmnVariableDateTime;
import com.zenvolor.dmn.data.variable.DmnVariableObject;

/**
 * A calendric value standing for positive or negative infinity.
 */
@JsonTypeName("calendricInfinity")
public class DmnCalendricInfinity extends DmnPrimitiveObject implements DmnCalendric {
	/**
	 * Label that distinguishes the two constants, returned by getValue and toString.
	 */
	private String value;
	
	private DmnCalendricInfinity() {
	}
	
	private DmnCalendricInfinity(String value) {
		this.value = value;
	}
	
	/**
	 * The two constants are the only instances built here with a label; the infinity tests and
	 * comparisons below match against them with equals.
	 */
	public static DmnCalendricInfinity NEGATIVE_INFINITY = new DmnCalendricInfinity("negativeInfinity");
	public static DmnCalendricInfinity POSITIVE_INFINITY = new DmnCalendricInfinity("positiveInfinity");
	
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
	public String toString() {
		return getValue().toString();
	}

	@Override
	public DmnNumeric day() {
		// Positive infinity reports the last possible day-of-month, 31, and negative infinity the
		// first, 1; the other parts follow the same pattern.
		if (isPositiveInfinity()) {
			return new DmnNumber(31);
		} else {
			return new DmnNumber(1);
		}
	}

	@Override
	public DmnNumeric month() {
		if (isPositiveInfinity()) {
			return new DmnNumber(12);
		} else {
			return new DmnNumber(1);
		}
	}

	/**
	 * Unlike the other parts, year is not a finite bound but the matching numeric infinity.
	 */
	@Override
	public DmnNumeric year() {
		if (isPositiveInfinity()) {
			return DmnNumericInfinity.POSITIVE_INFINITY;
		} else {
			return DmnNumericInfinity.NEGATIVE_INFINITY;
		}
	}

	@Override
	public DmnNumeric weekday() {
		if (isPositiveInfinity()) {
			return new DmnNumber(7);
		} else {
			return new DmnNumber(1);
		}
	}

	@Override
	public DmnNumeric hour() {
		if (isPositiveInfinity()) {
			return new DmnNumber(23);
		} else {
			return DmnNumber.zero();
		}
	}

	@Override
	public DmnNumeric minute() {
		if (isPositiveInfinity()) {
			return new DmnNumber(59);
		} else {
			return new DmnNumber(0);
		}
	}

	// diffTo
	
	@Override
	public DmnNumeric dayDiffTo(DmnCalendric ending) {
		return generalDiffTo(ending);
	}

	/**
	 * Adding any amount to an infinite value leaves it infinite, so the receiver itself is
	 * returned; monthAdd and yearAdd do the same.
	 */
	@Override
	public DmnCalendric dayAdd(DmnNumeric daysToAdd) {
		return this;
	}
	
	@Override
	public DmnNumeric monthDiffTo(DmnCalendric ending) {
		return generalDiffTo(ending);
	}

	@Override
	public DmnCalendric monthAdd(DmnNumeric monthsToAdd) {
		return this;
	}

	@Override
	public DmnNumeric yearDiffTo(DmnCalendric ending) {
		return generalDiffTo(ending);
	}
	
	@Override
	public DmnCalendric yearAdd(DmnNumeric yearsToAdd) {
		return this;
	}
	
	@Override
	public DmnNumeric hourDiffTo(DmnCalendric ending) {
		return generalDiffTo(ending);
	}
	
	@Override
	public DmnNumeric minutesDiffTo(DmnCalendric ending) {
		return generalDiffTo(ending);
	}
	
	/**
	 * Traced results: positive to positive gives positive infinity (equal), positive to negative
	 * gives negative infinity, and negative to either positive or negative gives positive
	 * infinity; equality is asked of ending, so a finite ending applies its own isEqualTo.
	 */
	private DmnNumeric generalDiffTo(DmnCalendric ending) {
		if (ending.isEqualTo(this).allTrue()) {
			return DmnNumericInfinity.POSITIVE_INFINITY;
		} else if (this.isPositiveInfinity()) {
			return DmnNumericInfinity.NEGATIVE_INFINITY;
		} else {
			return DmnNumericInfinity.POSITIVE_INFINITY;
		}
	}

	// Comparable
	
	@Override
	public DmnLogical isEqualTo(DmnCalendric otherObject) {
		return new DmnBoolean(this.equals(otherObject));
	}

	/**
	 * Negative infinity is less than anything it does not equal, and positive infinity is less
	 * than nothing; a receiver equal to neither constant, such as one made by the no-argument
	 * constructor, throws IllegalStateException.
	 */
	@Override
	public DmnLogical isLessThan(DmnCalendric otherCalendric) {
		if (this.equals(otherCalendric)) {
			return DmnBoolean.FALSE;
		} else if (this.equals(NEGATIVE_INFINITY)) {
			return DmnBoolean.TRUE;
		} else if (this.equals(POSITIVE_INFINITY)) {
			return DmnBoolean.FALSE;			
		} else {
			throw new IllegalStateException();
		}
	}

	@Override
	public DmnLogical isLessThanOrEqualTo(DmnCalendric otherCalendric) {
		return this.isLessThan(otherCalendric).or(this.isEqualTo(otherCalendric));
	}

	/**
	 * For unequal pairs this is the negation of isLessThan, so positive infinity is greater than
	 * any other value and negative infinity is greater than none.
	 */
	@Override
	public DmnLogical isGreaterThan(DmnCalendric otherCalendric) {
		if (this.equals(otherCalendric)) {
			return DmnBoolean.FALSE;
		} else {
			return this.isLessThan(otherCalendric).not();
		}
	}

	@Override
	public DmnLogical isGreaterThanOrEqualTo(DmnCalendric otherCalendric) {
		return this.isGreaterThan(otherCalendric).or(this.isEqualTo(otherCalendric));
	}

	// Variable
	@Override
	public DmnVariableObject asVariableObject() {
		return new DmnVariableDateTime(this);
	}

	/**
	 * Wraps this endpoint, combines it with other, and condenses the combination back into a
	 * single calendric value.
	 */
	@Override
	public DmnCalendric join(DmnCalendric other) {
		return new DmnVariableDateTime(this).combineWith(other).condense();
	}

	/**
	 * An infinite point includes only a value equal to itself.
	 */
	@Override
	public boolean includes(DmnCalendric other) {
		return equals(other);
	}
}
