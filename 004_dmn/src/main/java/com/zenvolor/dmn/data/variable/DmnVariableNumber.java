/*
 * Holds a numeric value that may be any one of several alternatives: single numbers, infinities
 * and ranges. combineWith adds an alternative according to its kind, and join then unwraps the
 * result when one alternative is left. Every arithmetic, rounding and comparison method applies
 * the operation to each alternative in turn. It collects the results and reduces them through
 * condensedNumeric or DmnVariableBoolean.condensedLogical. Each method returns a new object or an
 * existing element, and none of them changes elements in place.
 */
package com.zenvolor.dmn.data.variable;

import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.data.numeric.DmnNumeric;
import com.zenvolor.dmn.data.numeric.DmnNumericInfinity;
import com.zenvolor.dmn.data.numeric.DmnNumericRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DmnVariableNumber extends DmnVariableAbstractObject<DmnNumeric> implements DmnNumeric {

	public DmnVariableNumber(DmnNumeric ... numerics) {
		super(numerics);
	}
	
	public DmnVariableNumber(DmnNumber ... numbers) {
		super(numbers);
	}

	/**
	 * Private so that the computed collections built by the methods below can be wrapped directly,
	 * without the varargs form.
	 */
	private DmnVariableNumber(Collection<DmnNumeric> numerics) {
		super(numerics);
	}

	/**
	 * With exactly one result, that object is returned unwrapped, so a one-alternative operation
	 * yields a plain numeric. Otherwise a new variable is built and condensed. An empty collection
	 * falls through to the else branch as well.
	 */
	static DmnNumeric condensedNumeric(Collection<DmnNumeric> numerics) {
		if (numerics.size() == 1) {
			return numerics.iterator().next();
		} else {
			return new DmnVariableNumber(numerics).condense();
		}
	}
	
	/**
	 * Works on a copy of elements in a LinkedHashSet, so insertion order is kept and the receiver
	 * is left as it was. For example, with elements {[1..5]} and other 3, the range includes 3 and
	 * the copy comes back without a new element. With other 7, nothing includes it, so 7 is
	 * appended last.
	 */
	private DmnVariableNumber withSingleNumericValue(DmnNumeric other) {
		if (other instanceof DmnNumber || other instanceof DmnNumericInfinity) {
			Set<DmnNumeric> resultElements = new LinkedHashSet<DmnNumeric>(elements);
			boolean isIncluded = false;
			// One including alternative is enough to skip the add, so the loop stops at the first
			// match.
			for(DmnNumeric numeric : resultElements) {
				if(numeric.includes(other)) {
					isIncluded = true;
					break;
				}
			}
			if(!isIncluded) {
				resultElements.add(other); 
			}
			return new DmnVariableNumber(resultElements);
		} else {
			// Reached only by a direct call with some other type, because combineWith already
			// routes only numbers and infinities here.
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Merges the new range with every element it can unite with, then keeps only the elements the
	 * merged range does not cover.
	 */
	private DmnVariableNumber withNumericRange(DmnNumericRange other) {
		Set<DmnNumeric> resultElements = new LinkedHashSet<DmnNumeric>();

		DmnNumericRange current = other;
		// A single pass in elements' order: an element checked before current has grown is not
		// re-checked. It is not lost, though, because the second loop keeps anything current does
		// not include.
		for(DmnNumeric element : elements) {
			if(current.canUniteWith(element)) {
				current = current.unitedRange(element);
			}
		}
		// Must run after the merge so that inclusion is tested against the final, widest range.
		// Testing against the original range would keep elements the union has absorbed.
		for(DmnNumeric element : elements) {
			if(!current.includes(element)) {
				resultElements.add(element);
			}
		}
		// The merged range is added last, after the surviving elements.
		resultElements.add(current);
		return new DmnVariableNumber(resultElements);
	}
	
	/**
	 * Folds the other variable's alternatives into this one, one at a time through combineWith, so
	 * each is merged by the same single-value or range rules. The order of other.elements can
	 * change how ranges merge.
	 */
	private DmnVariableNumber withVariableNumber(DmnVariableNumber other) {
		DmnVariableNumber result = this;
		for(DmnNumeric numeric : other.elements) {
			result = result.combineWith(numeric);
		}
		return result;
	}
	
	/**
	 * True as soon as any alternative includes other. With no elements the loop never runs and the
	 * answer is false.
	 */
	@Override
	public boolean includes(DmnNumeric other) {
		for(DmnNumeric element : elements) {
			if (element.includes(other)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Chooses the merge by the runtime type of other, and a nested variable is flattened
	 * alternative by alternative. Any other DmnNumeric implementation throws
	 * IllegalStateException.
	 */
	@Override
	public DmnVariableNumber combineWith(DmnNumeric other) {
		if (other instanceof DmnNumber || other instanceof DmnNumericInfinity) {
			return withSingleNumericValue(other);
		} else if (other instanceof DmnNumericRange) {
			return withNumericRange((DmnNumericRange) other);
		} else if (other instanceof DmnVariableNumber) {
			return withVariableNumber((DmnVariableNumber) other);
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Unlike combineWith, the result is not always a variable: if merging leaves one alternative,
	 * that alternative is returned itself.
	 */
	@Override
	public DmnNumeric join(DmnNumeric other) {
		return this.combineWith(other).condense();
	}

	/**
	 * A variable with zero or several alternatives is returned as itself, and only exactly one
	 * element is unwrapped.
	 */
	@Override
	public DmnNumeric condense() {
		if (elements.size() == 1) {
			return elements.iterator().next();
		} else {
			return this;
		}
	}

	/**
	 * Each alternative adds other using its own add. With two alternatives the list holds two
	 * results, so condensedNumeric wraps them in a new variable rather than unwrapping.
	 */
	@Override
	public DmnNumeric add(DmnNumeric other) {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.add(other));
		}
		return condensedNumeric(result);
	}

	/**
	 * Here each alternative is the left operand (alternative minus other). subtractFrom below
	 * reverses the operands.
	 */
	@Override
	public DmnNumeric subtract(DmnNumeric other) {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.subtract(other));
		}
		return condensedNumeric(result);
	}

	/**
	 * Each alternative is the right operand, so the result is other minus each alternative, as
	 * that alternative's subtractFrom defines it.
	 */
	@Override
	public DmnNumeric subtractFrom(DmnNumeric other) {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.subtractFrom(other));
		}
		return condensedNumeric(result);
	}

	@Override
	public DmnNumeric multiply(DmnNumeric other) {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.multiply(other));
		}
		return condensedNumeric(result);
	}

	/**
	 * Each alternative gives its own logical answer, and condensedLogical combines the list into a
	 * single DmnLogical.
	 */
	@Override
	public DmnLogical isEqualTo(DmnNumeric otherNumeric) {
		List<DmnLogical> result = new ArrayList<DmnLogical>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.isEqualTo(otherNumeric));
		}
		return DmnVariableBoolean.condensedLogical(result);
	}

	@Override
	public DmnLogical isLessThanOrEqualTo(DmnNumeric otherNumeric) {
		List<DmnLogical> result = new ArrayList<DmnLogical>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.isLessThanOrEqualTo(otherNumeric));
		}
		return DmnVariableBoolean.condensedLogical(result);
	}

	@Override
	public DmnLogical isGreaterThanOrEqualTo(DmnNumeric otherNumeric) {
		List<DmnLogical> result = new ArrayList<DmnLogical>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.isGreaterThanOrEqualTo(otherNumeric));
		}
		return DmnVariableBoolean.condensedLogical(result);
	}

	@Override
	public DmnLogical isLessThan(DmnNumeric otherNumeric) {
		List<DmnLogical> result = new ArrayList<DmnLogical>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.isLessThan(otherNumeric));
		}
		return DmnVariableBoolean.condensedLogical(result);
	}

	@Override
	public DmnLogical isGreaterThan(DmnNumeric otherNumeric) {
		List<DmnLogical> result = new ArrayList<DmnLogical>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.isGreaterThan(otherNumeric));
		}
		return DmnVariableBoolean.condensedLogical(result);
	}

	/**
	 * The result list keeps one entry per alternative, and repeated values are passed on as they
	 * are.
	 */
	@Override
	public DmnNumeric max(DmnNumeric other) {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.max(other));
		}
		return condensedNumeric(result);
	}

	@Override
	public DmnNumeric min(DmnNumeric other) {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.min(other));
		}
		return condensedNumeric(result);
	}

	/**
	 * divideBy and divide below are both passed through unchanged to each alternative, so which
	 * operand is the divisor is settled by the element's own method.
	 */
	@Override
	public DmnNumeric divideBy(DmnNumeric other) {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.divideBy(other));
		}
		return condensedNumeric(result);
	}

	@Override
	public DmnNumeric divide(DmnNumeric other) {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.divide(other));
		}
		return condensedNumeric(result);
	}

	@Override
	public DmnNumeric abs() {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.abs());
		}
		return condensedNumeric(result);
	}

	@Override
	public DmnNumeric negated() {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.negated());
		}
		return condensedNumeric(result);
	}

	/**
	 * The same digits argument is applied to every alternative, and roundDown and roundUp follow
	 * the same pattern.
	 */
	@Override
	public DmnNumeric round(DmnNumber digits) {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.round(digits));
		}
		return condensedNumeric(result);
	}

	@Override
	public DmnNumeric roundDown(DmnNumber digits) {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.roundDown(digits));
		}
		return condensedNumeric(result);
	}

	@Override
	public DmnNumeric roundUp(DmnNumber digits) {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.roundUp(digits));
		}
		return condensedNumeric(result);
	}

	@Override
	public DmnNumeric ceiling() {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.ceiling());
		}
		return condensedNumeric(result);
	}

	@Override
	public DmnNumeric floor() {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.floor());
		}
		return condensedNumeric(result);
	}

	@Override
	public DmnNumeric integer() {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.integer());
		}
		return condensedNumeric(result);
	}

	/**
	 * Each alternative is the dividend here; moduloOf below makes each alternative the divisor of
	 * the given dividend.
	 */
	@Override
	public DmnNumeric modulo(DmnNumeric divisor) {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.modulo(divisor));
		}
		return condensedNumeric(result);
	}

	@Override
	public DmnNumeric moduloOf(DmnNumeric dividend) {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.moduloOf(dividend));
		}
		return condensedNumeric(result);
	}

	@Override
	public DmnNumeric power(DmnNumeric exponent) {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.power(exponent));
		}
		return condensedNumeric(result);
	}

	/**
	 * Each alternative is the exponent applied to base, the reverse of power above.
	 */
	@Override
	public DmnNumeric powerOf(DmnNumeric base) {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.powerOf(base));
		}
		return condensedNumeric(result);
	}

	@Override
	public DmnNumeric percent() {
		List<DmnNumeric> result = new ArrayList<DmnNumeric>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.percent());
		}
		return condensedNumeric(result);
	}

	/**
	 * The sign test runs per alternative, so alternatives on both sides of zero give differing
	 * logicals, which condensedLogical then combines.
	 */
	@Override
	public DmnLogical isNegative() {
		List<DmnLogical> result = new ArrayList<DmnLogical>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.isNegative());
		}
		return DmnVariableBoolean.condensedLogical(result);
	}

	@Override
	public DmnLogical isPositive() {
		List<DmnLogical> result = new ArrayList<DmnLogical>();
		for (DmnNumeric numeric : elements) {
			result.add(numeric.isPositive());
		}
		return DmnVariableBoolean.condensedLogical(result);
	}

}
