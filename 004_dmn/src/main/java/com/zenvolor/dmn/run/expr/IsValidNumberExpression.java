/*
 * Number range test built through minMax, min or max, where a null bound leaves that side
 * unchecked; eval is unsupported.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.run.Session;

/**
 * Matches numbers that lie within the optional bounds min and max, both
 * inclusive.
 */
public class IsValidNumberExpression extends AbstractExpression implements SimplePositiveUnaryTestExpression {

	private DmnNumber min;
	private DmnNumber max;

	private IsValidNumberExpression(DmnNumber min, DmnNumber max) {
		this.min = min;
		this.max = max;
	}

	public static IsValidNumberExpression minMax(DmnNumber min, DmnNumber max) {
		return new IsValidNumberExpression(min, max);
	}

	public static IsValidNumberExpression min(DmnNumber min) {
		return IsValidNumberExpression.minMax(min, null);
	}

	public static IsValidNumberExpression max(DmnNumber max) {
		return IsValidNumberExpression.minMax(null, max);
	}

	@Override
	public DmnObject eval(Session session) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DmnLogical matches(DmnObject anInputObject, Session session) {
		// instanceof is false for a Java null, so null and non-numeric inputs yield FALSE rather
		// than an exception.
		if (!(anInputObject instanceof DmnNumber)) {
			return DmnBoolean.FALSE;
		}
		DmnNumber inputNumber = (DmnNumber) anInputObject;
		// The result starts as valid, so with neither bound set every number matches.
		boolean isValid = true;
		if (min != null) {
			// min.compareTo(input) <= 0 means min <= input. With min 1 and max 10, the inputs 1
			// and 10 match, while 0 and 11 do not.
			boolean isGtEMin = min.compareTo(inputNumber) <= 0;
			isValid &= isGtEMin;
		}
		if (max != null) {
			boolean isGtEMax = inputNumber.compareTo(max) <= 0;
			isValid &= isGtEMax;
		}
		return new DmnBoolean(isValid);
	}

	@Override
	public boolean canHandleNull() {
		return true;
	}

}
