/*
 * A numeric function whose single parameter is a Range kept in a field rather than in the
 * parameter values.
 */
package com.zenvolor.dmn.functions.number;

import com.zenvolor.dmn.datatypes.Range;

/**
 * <p>A number function whose parameter is a range.</p>
 * 
 */
public abstract class RangeFunction extends NumberFunction {

	protected Range range;
	
	protected RangeFunction(Range range) {
		this.range = range;
	}
	
	public Range getRange() {
		return range;
	}

	/**
	 * Prints ANY when isAny holds, otherwise the range's own text.
	 */
	@Override
	protected String getParametersAsString() {
		if (this.isAny()) {
			return "ANY";
		}
		return this.range.toString();
	}

}
