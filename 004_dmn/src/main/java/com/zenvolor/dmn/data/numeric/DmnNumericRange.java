/*
 * Represents an interval of numeric values between two DmnNumeric endpoints, which are numbers or
 * infinities, and implements the DmnNumeric arithmetic and comparison contract by interval
 * reasoning. Most operations compute candidate endpoints from this range's bounds and the other
 * operand's, then pass them to the factory from, which orders them and collapses a range whose
 * ends are equal into a single value. Comparisons return DmnLogical values built from DmnBoolean
 * or DmnVariableBoolean, so a result may be definite or undetermined. Operands of types a method
 * does not handle are passed back to the other operand's mirrored operation. No shown method
 * reassigns the bounds after construction, and Jackson serializes them through getValue.
 */
package com.zenvolor.dmn.data.numeric;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnAbstractObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnList;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.util.json.AbstractExchangeObject;
import com.zenvolor.dmn.data.variable.DmnVariableBoolean;
import com.zenvolor.dmn.data.variable.DmnVariableNumber;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Formulae;
import com.zenvolor.dmn.run.Session;

import java.nio.channels.IllegalSelectorException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Jackson uses this type name to tag instances of this class during polymorphic serialization.
 */
@JsonTypeName("numericRange")
public class DmnNumericRange extends DmnAbstractObject implements DmnNumeric {

	/**
	 * Both bounds are kept out of direct serialization and are emitted only through the "value"
	 * property built by getValue.
	 */
	@JsonIgnore
	private DmnNumeric lowerBound;
	@JsonIgnore
	private DmnNumeric upperBound;

	/**
	 * Leaves both bounds null, which is why hashCode and equals check each bound for null.
	 */
	private DmnNumericRange() {
	}

	/**
	 * Stores the bounds exactly as given, without ordering them, so callers in this class pass the
	 * lower bound first or go through from.
	 */
	private DmnNumericRange(DmnNumeric lowerBound, DmnNumeric upperBound) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	/**
	 * Spans the whole number line, from negative infinity to positive infinity.
	 */
	public static DmnNumeric allNumbers() {
		return new DmnNumericRange(DmnNumericInfinity.NEGATIVE_INFINITY,
				DmnNumericInfinity.POSITIVE_INFINITY);
	}

	/**
	 * Zero is the lower bound, so the range is [0..+infinity] and includes zero.
	 */
	public static DmnNumeric allPositiveNumbers() {
		return new DmnNumericRange(new DmnNumber(0),
				DmnNumericInfinity.POSITIVE_INFINITY);
	}

	/**
	 * Zero is the upper bound, so the range is [-infinity..0] and includes zero.
	 */
	public static DmnNumeric allNegativeNumbers() {
		return new DmnNumericRange(DmnNumericInfinity.NEGATIVE_INFINITY,
				new DmnNumber(0));
	}

	/**
	 * Builds the smallest interval covering both arguments, so argument order does not matter:
	 * from(7, 3) gives [3..7], and from([1..4], 9) gives [1..9]. Equal arguments return bound1
	 * itself, so from(5, 5) yields the number 5 rather than a range.
	 */
	public static DmnNumeric from(DmnNumeric bound1, DmnNumeric bound2) {
		if (bound1.equals(bound2)) {
			return bound1;
		}
		// A range argument contributes both of its endpoints and any other value contributes
		// itself; the set drops duplicate endpoints before min and max are taken.
		Set<DmnNumeric> candidates = new HashSet<DmnNumeric>();
		List<DmnNumeric> bounds = Arrays.asList(bound1, bound2);
		for (DmnNumeric bound : bounds) {
			if (bound instanceof DmnNumericRange) {
				DmnNumericRange range = (DmnNumericRange) bound;
				candidates.add(range.lowerBound);
				candidates.add(range.upperBound);
			} else {
				candidates.add(bound);
			}
		}
		DmnList candidateList = new DmnList(candidates);
		DmnNumeric newLowerBound = Formulae.min(candidateList);
		DmnNumeric newUpperBound = Formulae.max(candidateList);

		return new DmnNumericRange(newLowerBound, newUpperBound);
	}
	
    /**
     * The JSON "value" property is a new Bounds object that holds the two endpoints.
     */
    @JsonProperty("value")
    public Object getValue() {
    	return new Bounds(lowerBound, upperBound);
    }
    
    /**
     * Carrier for serializing the endpoints through AbstractExchangeObject; nothing in this class
     * reads its fields.
     */
    private static class Bounds extends AbstractExchangeObject {
    	private DmnNumeric lowerBound;
    	private DmnNumeric upperBound;
		
		public Bounds(DmnNumeric lowerBound, DmnNumeric upperBound) {
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
		}
    }

	/**
	 * Returns a new DmnNumericRange that is the union of this range with the
	 * other given value. The lower boundary is the min value of the two lower
	 * boundaries, and the upper boundary is the max value of the two upper
	 * boundaries. Therefore, the range might be larger than anticipated, names
	 * the union spanning all values within the range: [3..7] + [6..10] results
	 * in the range [3..10].
	 * 
	 * Throws a IllegalSelectorException if the ranges are not overlapping (see
	 * canUniteWith)
	 */
	public DmnNumericRange unitedRange(DmnNumeric dmnNumeric) {
		// Non-overlapping operands are rejected, for example [1..2] with [5..6].
		if (!canUniteWith(dmnNumeric)) {
			throw new IllegalSelectorException();
		}
		// A contained number or infinity does not widen the range, so [3..7] united with 5 returns
		// this same instance.
		if (dmnNumeric instanceof DmnNumericRange) {
			DmnNumericRange otherRange = (DmnNumericRange) dmnNumeric;
			DmnNumeric newLowerBound = Formulae
					.min(new DmnList(lowerBound, otherRange.lowerBound));
			DmnNumeric newUpperBound = Formulae
					.max(new DmnList(upperBound, otherRange.upperBound));
			return new DmnNumericRange(newLowerBound, newUpperBound);
		} else {
			return this;
		}
	}

	/**
	 * Endpoints count as inside, and allTrue accepts only a definite true: [3..7] can unite with 7
	 * but not with 8.
	 */
	public boolean canUniteWith(DmnNumeric value) {
		if (value instanceof DmnNumber || value instanceof DmnNumericInfinity) {
			return lowerBound.isLessThanOrEqualTo(value).allTrue()
					&& upperBound.isGreaterThanOrEqualTo(value).allTrue();
		} else if (value instanceof DmnNumericRange) {
			DmnNumericRange otherRange = (DmnNumericRange) value;
			// Overlap is detected when one of this range's bounds lies inside the other range, or
			// when the other range lies inside this one.
			return otherRange.includes(lowerBound)
					|| otherRange.includes(upperBound)
					|| includes(otherRange);
		} else {
			// Values that are not numbers, infinities or ranges can never be united.
			return false;
		}
	}

	@Override
	public DmnNumeric join(DmnNumeric dmnNumeric) {
		// Unlike unitedRange, two ranges are joined into their hull even when they are disjoint:
		// [1..2] joined with [5..6] gives [1..6].
		if (dmnNumeric instanceof DmnNumericRange) {
			DmnNumericRange otherRange = (DmnNumericRange) dmnNumeric;
			DmnNumeric newLowerBound = Formulae
					.min(new DmnList(lowerBound, otherRange.lowerBound));
			DmnNumeric newUpperBound = Formulae
					.max(new DmnList(upperBound, otherRange.upperBound));

			return new DmnNumericRange(newLowerBound, newUpperBound);
		} else if (!this.includes(dmnNumeric)) {
			return new DmnVariableNumber(this).combineWith(dmnNumeric)
					.condense();
		} else {
			// A value already inside the range leaves it unchanged.
			return this;
		}
	}

	@Override
	public boolean includes(DmnNumeric dmnNumeric) {
		// Both endpoints are inclusive, and each test must be definitely true.
		if (dmnNumeric instanceof DmnNumber
				|| dmnNumeric instanceof DmnNumericInfinity) {
			return lowerBound.isLessThanOrEqualTo(dmnNumeric).allTrue()
					&& upperBound.isGreaterThanOrEqualTo(dmnNumeric).allTrue();
		} else if (dmnNumeric instanceof DmnNumericRange) {
			// Containment requires both of the other range's bounds to lie within this one: [2..8]
			// includes [3..5] but not [3..9].
			DmnNumericRange otherRange = (DmnNumericRange) dmnNumeric;
			return upperBound.isGreaterThanOrEqualTo(otherRange.upperBound)
					.allTrue()
					&& lowerBound.isLessThanOrEqualTo(otherRange.lowerBound)
							.allTrue();
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "NumericRange from: {" + lowerBound + "} to: {" + upperBound
				+ "}";
	}

	@Override
	public DmnVariableNumber asVariableObject() {
		return new DmnVariableNumber(this);
	}

	@Override
	public boolean isIndefinite() {
		// A range always stands for a value that has not been pinned down, so it always reports
		// itself as indefinite.
		return true;
	}

	@Override
	public DmnLogical matches(DmnObject other) {
		if (!(other instanceof DmnNumeric)) {
			// Non-numeric objects never match a range.
			return DmnBoolean.FALSE;
		}
		DmnNumeric otherNumeric = (DmnNumeric) other;

		// Evaluates whether the other value lies within both bounds.
		DmnLogical couldMatch = lowerBound.isLessThanOrEqualTo(otherNumeric)
				.and(upperBound.isGreaterThanOrEqualTo(otherNumeric));

		// A definite FALSE is paired with the in-range test, so a value inside the range is
		// reported as a possible match and not a certain one.
		return DmnVariableBoolean.condensedLogical(Arrays.asList(
				DmnBoolean.FALSE, couldMatch));
	}

	@Override
	public DmnLogical isMatchedBy(Expression expr, Session session) {
		// Double dispatch: the expression decides how it matches a range.
		return expr.matches(this, session);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, and a null bound contributes 0, so
		// equal ranges give equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((lowerBound == null) ? 0 : lowerBound.hashCode());
		result = prime * result
				+ ((upperBound == null) ? 0 : upperBound.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance is never equal to a plain range.
		if (getClass() != obj.getClass())
			return false;
		DmnNumericRange other = (DmnNumericRange) obj;
		if (lowerBound == null) {
			if (other.lowerBound != null)
				return false;
		} else if (!lowerBound.equals(other.lowerBound))
			return false;
		if (upperBound == null) {
			if (other.upperBound != null)
				return false;
		} else if (!upperBound.equals(other.upperBound))
			return false;
		return true;
	}

	/**
	 * Infinities and other operand types are handled by calling add on the addend with this range.
	 */
	@Override
	public DmnNumeric add(DmnNumeric addend) {
		// Numeric Ranges
		if (addend instanceof DmnNumericRange) {
			// Interval addition pairs lower with lower and upper with upper: [1..3] + [10..20] =
			// [11..23].
			DmnNumericRange otherRange = (DmnNumericRange) addend;
			DmnNumeric newLowerBound = lowerBound.add(otherRange.lowerBound);
			DmnNumeric newUpperBound = upperBound.add(otherRange.upperBound);

			return from(newLowerBound, newUpperBound);
		}
		// Numbers
		else if (addend instanceof DmnNumber) {
			// Adding a number shifts both ends: [1..3] + 5 = [6..8].
			DmnNumeric newLowerBound = lowerBound.add(addend);
			DmnNumeric newUpperBound = upperBound.add(addend);

			return from(newLowerBound, newUpperBound);
		} else {
			// NumericInfinity
			return addend.add(this);
		}
	}

	/**
	 * Infinities and other operand types are handled by the subtrahend's subtractFrom.
	 */
	@Override
	public DmnNumeric subtract(DmnNumeric subtrahend) {
		// Numeric Ranges
		if (subtrahend instanceof DmnNumericRange) {
			// The smallest difference subtracts the other's largest value: [5..8] - [1..2] =
			// [3..7].
			DmnNumericRange otherRange = (DmnNumericRange) subtrahend;
			DmnNumeric newLowerBound = lowerBound
					.subtract(otherRange.upperBound);
			DmnNumeric newUpperBound = upperBound
					.subtract(otherRange.lowerBound);
			return from(newLowerBound, newUpperBound);
		}
		// Numbers
		else if (subtrahend instanceof DmnNumber) {
			// Subtracting a number shifts both ends: [5..8] - 2 = [3..6].
			DmnNumeric newLowerBound = lowerBound.subtract(subtrahend);
			DmnNumeric newUpperBound = upperBound.subtract(subtrahend);
			return from(newLowerBound, newUpperBound);
		} else {
			// NumericInfinity
			return subtrahend.subtractFrom(this);
		}
	}

	/**
	 * Computes minuend minus this range; infinities and other operand types are handled by the
	 * minuend's subtract.
	 */
	@Override
	public DmnNumeric subtractFrom(DmnNumeric minuend) {
		// Numeric Ranges
		if (minuend instanceof DmnNumericRange) {
			// Mirrors subtract: with this range [1..2] and minuend [5..8], the result is 5-2 to
			// 8-1, giving [3..7].
			DmnNumericRange otherRange = (DmnNumericRange) minuend;
			DmnNumeric newLowerBound = upperBound
					.subtractFrom(otherRange.lowerBound);
			DmnNumeric newUpperBound = lowerBound
					.subtractFrom(otherRange.upperBound);
			return from(newLowerBound, newUpperBound);
		}
		// Numbers
		else if (minuend instanceof DmnNumber) {
			// Each difference is the number minus a bound, and from restores the order: 10 -
			// [1..3] gives 9 and 7, hence [7..9].
			DmnNumeric newLowerBound = lowerBound.subtractFrom(minuend);
			DmnNumeric newUpperBound = upperBound.subtractFrom(minuend);
			return from(newLowerBound, newUpperBound);
		} else {
			// NumericInfinity
			return minuend.subtract(this);
		}
	}

	/**
	 * Infinities and other operand types are handled by the factor's multiply.
	 */
	@Override
	public DmnNumeric multiply(DmnNumeric factor) {
		// Numeric Ranges
		if (factor instanceof DmnNumericRange) {
			DmnNumericRange otherRange = (DmnNumericRange) factor;

			// Special case of squaring
			if (this == otherRange && lowerBound.isNegative().allTrue()
					&& upperBound.isPositive().allTrue()) {
				DmnNumeric newLowerBound = new DmnNumber(0);
				DmnNumeric newUpperBound;
				// Any infinite bound makes the square unbounded above.
				if (lowerBound.equals(DmnNumericInfinity.NEGATIVE_INFINITY)
						|| upperBound
								.equals(DmnNumericInfinity.POSITIVE_INFINITY)) {
					newUpperBound = DmnNumericInfinity.POSITIVE_INFINITY;
				} else {
					// The square's maximum comes from the endpoint with the larger magnitude: for
					// [-3..2], max(3, 2) = 3 and 3 * 3 = 9.
					DmnNumeric maxValue = lowerBound.abs().max(upperBound);
					newUpperBound = maxValue.multiply(maxValue);
				}
				return from(newLowerBound, newUpperBound);
			}
			// The general product's extremes lie among the four corner products: [-1..2] * [3..4]
			// gives -3, -4, 6 and 8, hence [-4..8].
			Set<DmnObject> candidates = new HashSet<DmnObject>();
			candidates.add(lowerBound.multiply(otherRange.lowerBound));
			candidates.add(lowerBound.multiply(otherRange.upperBound));
			candidates.add(upperBound.multiply(otherRange.lowerBound));
			candidates.add(upperBound.multiply(otherRange.upperBound));
			DmnList candidateList = new DmnList(candidates);
			DmnNumeric newLowerBound = Formulae.min(candidateList);
			DmnNumeric newUpperBound = Formulae.max(candidateList);
			return from(newLowerBound, newUpperBound);
		}
		// Numbers
		else if (factor instanceof DmnNumber) {
			// Scaling by a negative number flips the ends, and from reorders them: [1..3] * -2
			// gives -2 and -6, hence [-6..-2].
			DmnNumeric newLowerBound = lowerBound.multiply(factor);
			DmnNumeric newUpperBound = upperBound.multiply(factor);
			return from(newLowerBound, newUpperBound);
		} else {
			// NumericInfinity
			return factor.multiply(this);
		}
	}

	/**
	 * Infinities and other operand types are handled by the divisor's divide.
	 */
	@Override
	public DmnNumeric divideBy(DmnNumeric divisor) {
		// Numeric Ranges
		if (divisor instanceof DmnNumericRange) {
			DmnNumericRange otherRange = (DmnNumericRange) divisor;
			// Special case of self dividing
			if (this == otherRange) {
				return new DmnNumber(1);
			}
			Set<DmnObject> candidates = new HashSet<DmnObject>();
			// True when the divisor reaches zero from the positive side, that is, its upper bound
			// is positive and its lower bound is at most zero.
			boolean otherRangeIncludesPositiveZeroArea = otherRange.upperBound
					.isPositive().allTrue()
					&& otherRange.lowerBound
							.isLessThanOrEqualTo(new DmnNumber(0)).allTrue();
			// True when the divisor reaches zero from the negative side.
			boolean otherRangeIncludesNegativeZeroArea = otherRange.lowerBound
					.isNegative().allTrue()
					&& otherRange.upperBound
							.isGreaterThanOrEqualTo(new DmnNumber(0))
							.allTrue();
			// Dividing by values near zero from above sends negative dividends toward negative
			// infinity and positive ones toward positive infinity.
			if (otherRangeIncludesPositiveZeroArea) {
				// Negative numbers divided by positive zero is negative infinite
				if (lowerBound.isNegative().allTrue()) {
					candidates.add(DmnNumericInfinity.NEGATIVE_INFINITY);
				}
				// Positive numbers divided by positive zero is positive infinite
				if (upperBound.isPositive().allTrue()) {
					candidates.add(DmnNumericInfinity.POSITIVE_INFINITY);
				}
			}
			// Near zero from below the signs swap: negative dividends go toward positive infinity
			// and positive ones toward negative infinity.
			if (otherRangeIncludesNegativeZeroArea) {
				if (lowerBound.isNegative().allTrue()) {
					candidates.add(DmnNumericInfinity.POSITIVE_INFINITY);
				}
				if (upperBound.isPositive().allTrue()) {
					candidates.add(DmnNumericInfinity.NEGATIVE_INFINITY);
				}
			}
			// The four corner quotients cover the rest; without a zero crossing, [2..4] / [1..2]
			// gives 2, 1, 4 and 2, hence [1..4].
			candidates.add(lowerBound.divideBy(otherRange.lowerBound));
			candidates.add(lowerBound.divideBy(otherRange.upperBound));
			candidates.add(upperBound.divideBy(otherRange.lowerBound));
			candidates.add(upperBound.divideBy(otherRange.upperBound));

			DmnList candidateList = new DmnList(candidates);
			DmnNumeric newLowerBound = Formulae.min(candidateList);
			DmnNumeric newUpperBound = Formulae.max(candidateList);
			return from(newLowerBound, newUpperBound);
		}
		// Numbers
		else if (divisor instanceof DmnNumber) {
			// Dividing by a number scales both ends, and from reorders them when the divisor is
			// negative.
			DmnNumeric newLowerBound = lowerBound.divideBy(divisor);
			DmnNumeric newUpperBound = upperBound.divideBy(divisor);
			return from(newLowerBound, newUpperBound);
		} else {
			// NumericInfinity
			return divisor.divide(this);
		}
	}

	/**
	 * Computes dividend divided by this range, routing each quotient through specialDivide so a
	 * zero endpoint of this range yields an infinity; infinities and other operand types are
	 * handled by the dividend's divideBy.
	 */
	@Override
	public DmnNumeric divide(DmnNumeric dividend) {
		// Numeric Ranges
		if (dividend instanceof DmnNumericRange) {
			DmnNumericRange otherRange = (DmnNumericRange) dividend;
			// Pairs this range's lower bound with the dividend's lower bound and its upper bound
			// with the dividend's upper bound, and from orders the two results.
			DmnNumeric newLowerBound = specialDivide(lowerBound,
					otherRange.lowerBound);
			DmnNumeric newUpperBound = specialDivide(upperBound,
					otherRange.upperBound);

			return from(newLowerBound, newUpperBound);
		}
		// Numbers
		else if (dividend instanceof DmnNumber) {
			DmnNumeric newLowerBound = specialDivide(lowerBound, dividend);
			DmnNumeric newUpperBound = specialDivide(upperBound, dividend);

			return from(newLowerBound, newUpperBound);
		} else {
			// NumericInfinity
			return dividend.divideBy(this);
		}
	}

	/**
	 * Picks an overload by the dividend's runtime type, so here the dividend must be a DmnNumber
	 * or a DmnNumericInfinity.
	 */
	private DmnNumeric specialDivide(DmnNumeric divisor, DmnNumeric dividend) {
		if (dividend instanceof DmnNumber) {
			return specialDivide(divisor, (DmnNumber) dividend);
		} else
			return specialDivide(divisor, (DmnNumericInfinity) dividend);
	}

	private DmnNumeric specialDivide(DmnNumeric divisor, DmnNumber dividend) {
		// A zero endpoint takes its infinity's sign from the dividend: -5 gives negative infinity,
		// while 5 or 0 gives positive infinity, since 0 is not negative.
		if (divisor.equals(DmnNumber.zero())) {
			if (dividend.isNegative().isTrue()) {
				return DmnNumericInfinity.NEGATIVE_INFINITY;
			} else {
				return DmnNumericInfinity.POSITIVE_INFINITY;
			}
		} else {
			return divisor.divide(dividend);
		}
	}

	private DmnNumeric specialDivide(DmnNumeric divisor,
			DmnNumericInfinity dividend) {
		// A zero endpoint with an infinite dividend returns that same infinity.
		if (divisor.equals(DmnNumber.zero())) {
			return dividend;
		} else {
			return divisor.divide(dividend);
		}
	}

	@Override
	public DmnLogical isEqualTo(DmnNumeric otherNumeric) {
		// Numeric Ranges
		if (otherNumeric instanceof DmnNumericRange) {
			// A range compared with the very same instance is definitely equal.
			if (this == otherNumeric) {
				return DmnBoolean.TRUE;
			}
			DmnNumericRange otherRange = (DmnNumericRange) otherNumeric;
			// Equality between distinct ranges is possible only when they overlap: [1..5] and
			// [4..9] share values, while [1..2] and [4..9] do not.
			DmnLogical hasIntersection = lowerBound.isLessThanOrEqualTo(
					otherRange.upperBound).and(
					upperBound.isGreaterThanOrEqualTo(otherRange.lowerBound));

			return new DmnVariableBoolean(DmnBoolean.FALSE, hasIntersection)
					.condense();
		}
		// Numbers
		else if (otherNumeric instanceof DmnNumber) {
			// A number can equal a range's value only if it lies between the bounds inclusively.
			DmnLogical isOtherNumberInRange = lowerBound
					.isLessThanOrEqualTo(otherNumeric).and(
							upperBound.isGreaterThanOrEqualTo(otherNumeric));

			return new DmnVariableBoolean(DmnBoolean.FALSE, isOtherNumberInRange)
					.condense();
		} else {
			// NumericInfinity
			return new DmnVariableBoolean(DmnBoolean.FALSE, lowerBound
					.isLessThanOrEqualTo(otherNumeric).and(
							upperBound.isGreaterThanOrEqualTo(otherNumeric)))
					.condense();
		}
	}

	@Override
	public DmnLogical isLessThanOrEqualTo(DmnNumeric otherNumeric) {
		// Derived by OR-ing the strict comparison with the equality test, so both follow the rules
		// above.
		return isLessThan(otherNumeric).or(isEqualTo(otherNumeric));
	}

	@Override
	public DmnLogical isGreaterThanOrEqualTo(DmnNumeric otherNumeric) {
		return isGreaterThan(otherNumeric).or(isEqualTo(otherNumeric));
	}

	@Override
	public DmnLogical isLessThan(DmnNumeric otherNumeric) {
		// Numeric Ranges
		if (otherNumeric instanceof DmnNumericRange) {
			// A range is never strictly less than the very same instance.
			if (this == otherNumeric) {
				return DmnBoolean.FALSE;
			}
			DmnNumericRange otherRange = (DmnNumericRange) otherNumeric;

			// Pairs two outcomes: whether this range's lowest value is below the other's highest,
			// and whether its highest is below the other's lowest; [1..2] against [4..9] gives
			// true for both.
			return new DmnVariableBoolean(
					lowerBound.isLessThan(otherRange.upperBound),
					upperBound.isLessThan(otherRange.lowerBound));
		}
		// Numbers
		else if (otherNumeric instanceof DmnNumber) {
			// Against a number the two outcomes can differ: [1..5] against 3 gives true for the
			// lower bound and false for the upper.
			return new DmnVariableBoolean(
					lowerBound.isLessThan(otherNumeric),
					upperBound.isLessThan(otherNumeric));
		} else {
			// NumericInfinity
			return otherNumeric.isGreaterThanOrEqualTo(this);
		}
	}

	@Override
	public DmnLogical isGreaterThan(DmnNumeric otherNumeric) {
		// Numeric Ranges
		if (otherNumeric instanceof DmnNumericRange) {
			// A range is never strictly greater than the very same instance.
			if (this == otherNumeric) {
				return DmnBoolean.FALSE;
			}
			DmnNumericRange otherRange = (DmnNumericRange) otherNumeric;
			// Mirrors isLessThan, comparing this range's lowest value with the other's highest and
			// its highest with the other's lowest.
			return new DmnVariableBoolean(
					lowerBound.isGreaterThan(otherRange.upperBound),
					upperBound.isGreaterThan(otherRange.lowerBound));

		}
		// Numbers
		else if (otherNumeric instanceof DmnNumber) {
			return new DmnVariableBoolean(
					lowerBound.isGreaterThan(otherNumeric),
					upperBound.isGreaterThan(otherNumeric));
		} else {
			// NumericInfinity
			return otherNumeric.isLessThanOrEqualTo(this);
		}
	}

	/**
	 * Infinities and other operand types are handled by the other operand's max.
	 */
	@Override
	public DmnNumeric max(DmnNumeric other) {
		// Numeric Ranges
		if (other instanceof DmnNumericRange) {
			DmnNumericRange otherRange = (DmnNumericRange) other;
			// Takes the maximum bound by bound: max([1..5], [3..4]) gives [3..5].
			DmnNumeric newLowerBound = lowerBound.max(otherRange.lowerBound);
			DmnNumeric newUpperBound = upperBound.max(otherRange.upperBound);
			return from(newLowerBound, newUpperBound);
		}
		// Numbers
		else if (other instanceof DmnNumber) {
			// max([1..5], 3) gives [3..5], while max([1..5], 7) gives 7 and 7, which from
			// collapses to the number 7.
			DmnNumeric newLowerBound = lowerBound.max(other);
			DmnNumeric newUpperBound = upperBound.max(other);
			return from(newLowerBound, newUpperBound);
		} else {
			// NumericInfinity
			return other.max(this);
		}
	}

	@Override
	public DmnNumeric min(DmnNumeric other) {
		// Numeric Ranges
		if (other instanceof DmnNumericRange) {
			// Takes the minimum bound by bound, so min([1..5], [3..4]) gives [1..4]; infinities
			// and other types go to the other operand's min.
			DmnNumericRange otherRange = (DmnNumericRange) other;
			return from(lowerBound.min(otherRange.lowerBound),
					upperBound.min(otherRange.upperBound));
		}
		// Numbers
		else if (other instanceof DmnNumber) {
			// min([1..5], 3) gives [1..3].
			return from(lowerBound.min(other), upperBound.min(other));
		} else {
			// NumericInfinity
			return other.min(this);
		}
	}

	@Override
	public DmnNumeric abs() {
		// A range that straddles zero starts at zero and ends at the larger magnitude: [-3..2]
		// gives [0..3].
		if (lowerBound.isNegative().allTrue()
				&& upperBound.isPositive().allTrue()) {
			return from(DmnNumber.zero(), lowerBound.abs().max(upperBound));
		} else
			return from(lowerBound.abs(), upperBound.abs());
	}

	@Override
	public DmnNumeric negated() {
		// Negation swaps the ends, and from restores the order: [1..3] gives [-3..-1].
		return from(lowerBound.negated(), upperBound.negated());
	}

	@Override
	public DmnNumeric round(DmnNumber digits) {
		// Rounding acts on each bound separately, and from collapses the result when both round to
		// the same value, as [1.2..1.4] to 0 digits does.
		return from(lowerBound.round(digits), upperBound.round(digits));
	}

	@Override
	public DmnNumeric roundDown(DmnNumber digits) {
		return from(lowerBound.roundDown(digits), upperBound.roundDown(digits));
	}

	@Override
	public DmnNumeric roundUp(DmnNumber digits) {
		return from(lowerBound.roundUp(digits), upperBound.roundUp(digits));
	}

	@Override
	public DmnNumeric ceiling() {
		// Like the rounding methods, ceiling, floor and integer act per bound, so ceiling of
		// [1.2..1.7] collapses to the number 2.
		return from(lowerBound.ceiling(), upperBound.ceiling());
	}

	@Override
	public DmnNumeric floor() {
		return from(lowerBound.floor(), upperBound.floor());
	}

	@Override
	public DmnNumeric integer() {
		return from(lowerBound.integer(), upperBound.integer());
	}

	/**
	 * Keeps the larger of the two lower bounds and the smaller of the two upper bounds: [0..10]
	 * and [2..5] give [2..5].
	 */
	public DmnNumeric modulo(DmnNumericRange divisorRange) {
		DmnNumeric upper = upperBound.min(divisorRange.upperBound);
		DmnNumeric lower = lowerBound.max(divisorRange.lowerBound);
		return from(lower, upper);
	}

	@Override
	public DmnNumeric modulo(DmnNumeric divisor) {
		// For a single divisor the result spans zero to the divisor, ordered by from: 4 gives
		// [0..4] and -4 gives [-4..0].
		if (divisor instanceof DmnNumber
				|| divisor instanceof DmnNumericInfinity) {

			return from(DmnNumber.zero(), divisor);
		} else if (divisor instanceof DmnNumericRange) {
			return modulo((DmnNumericRange) divisor);
		} else {
			// Operand types other than numbers, infinities and ranges go to the divisor's
			// moduloOf.
			return divisor.moduloOf(this);
		}
	}

	/**
	 * Computes dividend modulo this range; operand types other than numbers and infinities go to
	 * the dividend's modulo.
	 */
	@Override
	public DmnNumeric moduloOf(DmnNumeric dividend) {
		if (dividend instanceof DmnNumber
				|| dividend instanceof DmnNumericInfinity) {
			DmnNumeric upper;
			DmnNumeric lower;

			// For a negative dividend the upper bound stays and the lower becomes the larger of
			// dividend and lowerBound: -3 with [2..5] gives [2..5].
			if (dividend.isNegative().allTrue()) {
				upper = upperBound;
				lower = dividend.max(lowerBound);
			} else {
				// For a non-negative dividend the upper bound is capped by the dividend: 3 with
				// [2..5] gives [2..3].
				upper = dividend.min(upperBound);
				lower = lowerBound;
			}

			return from(lower, upper);
		} else {
			return dividend.modulo(this);
		}
	}

	private DmnNumeric power(DmnNumericRange exponentRange) {
		// Collects the four corner powers of base bounds and exponent bounds; the set drops
		// duplicates.
		Set<DmnObject> candidates = new HashSet<DmnObject>();
		candidates.add(lowerBound.power(exponentRange.lowerBound));
		candidates.add(lowerBound.power(exponentRange.upperBound));
		candidates.add(upperBound.power(exponentRange.lowerBound));
		candidates.add(upperBound.power(exponentRange.upperBound));
		DmnList candidateList = new DmnList(candidates);

		// Special case where the lower bound is negative infinity
		if (lowerBound == DmnNumericInfinity.NEGATIVE_INFINITY) {
			return from(DmnNumericInfinity.NEGATIVE_INFINITY,
					Formulae.max(candidateList));
		} else {
			return from(Formulae.min(candidateList),
					Formulae.max(candidateList));
		}
	}

	@Override
	public DmnNumeric power(DmnNumeric exponent) {

		// Exponent is a number or infinity
		if (exponent instanceof DmnNumber
				|| exponent instanceof DmnNumericInfinity) {
			Set<DmnObject> candidates = new HashSet<DmnObject>();
			candidates.add(lowerBound.power(exponent));
			candidates.add(upperBound.power(exponent));

			// When the base range straddles zero, the power passes through zero, so zero becomes a
			// candidate: [-2..3] to the power 2 gives 4, 9 and 0, hence [0..9].
			if (lowerBound.isNegative().allTrue()
					&& upperBound.isPositive().allTrue()) {
				candidates.add(DmnNumber.zero());
			}

			DmnList candidateList = new DmnList(candidates);
			return from(Formulae.min(candidateList),
					Formulae.max(candidateList));

		} else if (exponent instanceof DmnNumericRange) {
			return power((DmnNumericRange) exponent);
		} else {
			return exponent.powerOf(this);
		}
	}

	/**
	 * Computes base raised to this range; bases that are not numbers or infinities go to the
	 * base's power.
	 */
	@Override
	public DmnNumeric powerOf(DmnNumeric base) {
		if (base instanceof DmnNumber || base instanceof DmnNumericInfinity) {
			// A negative base changes sign with the exponent's parity, so the extremes are tracked
			// separately in lowers and uppers.
			if (base.isNegative().allTrue()) {
				Set<DmnNumeric> lowers = new HashSet<DmnNumeric>();
				Set<DmnNumeric> uppers = new HashSet<DmnNumeric>();

				// Special case, where lower bound = - infinity
				if (lowerBound.equals(DmnNumericInfinity.NEGATIVE_INFINITY)) {
					lowers.add(DmnNumericInfinity.NEGATIVE_INFINITY);
				}
				
				// Special case, lower bound is an even number
				else if (lowerBound instanceof DmnNumber && ((DmnNumber)lowerBound).isEven().allTrue()) {
					lowers.add(base.power(lowerBound.add(new DmnNumber(1))));
					uppers.add(base.power(lowerBound));
				} 
				// all other lower bounds
				else {
					lowers.add(base.power(lowerBound));
				}
								
				// Special case, where upper bound = + infinity
				if (upperBound.equals(DmnNumericInfinity.POSITIVE_INFINITY)) {
					// An unbounded exponent lets a negative base reach both infinities.
					uppers.add(DmnNumericInfinity.POSITIVE_INFINITY);
					lowers.add(DmnNumericInfinity.NEGATIVE_INFINITY);
				}
				// Special case, upper bound is an odd number
				else if (upperBound instanceof DmnNumber && ((DmnNumber)upperBound).isOdd().allTrue()) {
					uppers.add(base.power(upperBound.subtract(new DmnNumber(1))));
					lowers.add(base.power(upperBound));
				}
				// all other upper bounds
				else {
					uppers.add(base.power(upperBound));
				}
				

				return from(Formulae.min(new DmnList(lowers)),
						Formulae.max(new DmnList(uppers)));
			} else {
				// For a base that is not negative, the results at the two endpoints are taken as
				// the extremes, and from orders them: 2 to the power [1..3] gives [2..8].
				return from(base.power(lowerBound), base.power(upperBound));
			}
		}

		/*
		 * Base is a range or another numeric
		 */
		else {
			return base.power(this);
		}
	}

	@Override
	public DmnNumeric percent() {
		// Applies percent to each bound separately.
		return from(lowerBound.percent(), upperBound.percent());
	}

	@Override
	public DmnLogical isNegative() {
		// Combines the sign tests of both bounds, so [-3..-1] is definitely negative while [-3..2]
		// is left undetermined.
		return DmnVariableBoolean.condensedLogical(Arrays.asList(
				lowerBound.isNegative(), upperBound.isNegative()));
	}

	@Override
	public DmnLogical isPositive() {
		// Combines the sign tests of both bounds, as isNegative does.
		return DmnVariableBoolean.condensedLogical(Arrays.asList(
				lowerBound.isPositive(), upperBound.isPositive()));
	}

	@Override
	public DmnObject replaceNullValuesWithNullObjects() {
		return this; // Not possible to hold a nullObject as a range
	}

	public DmnNumeric getLowerBound() {
		return lowerBound;
	}

	public DmnNumeric getUpperBound() {
		return upperBound;
	}

	@Override
	public DmnString asDmnString() {
		// Formats the range as "[lower..upper]" from the bounds' own DmnString forms, for example
		// "[3..7]".
		StringBuilder valueSb = new StringBuilder();
		valueSb.append("[");
		valueSb.append(getLowerBound().asDmnString().getValue());
		valueSb.append("..");
		valueSb.append(getUpperBound().asDmnString().getValue());
		valueSb.append("]");
		return new DmnString(valueSb.toString());
	}
}
