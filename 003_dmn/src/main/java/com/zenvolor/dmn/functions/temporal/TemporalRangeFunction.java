/*
 * Base for temporal conditions over a range. It keeps the range and, once at construction, caches
 * the text of each bound. Its display text and its equality test are both built from the range.
 */
package com.zenvolor.dmn.functions.temporal;

import com.zenvolor.dmn.datatypes.Range;
import com.zenvolor.dmn.utils.BaseLocalUtil;

import org.joda.time.ReadablePartial;

public abstract class TemporalRangeFunction extends TemporalFunction {

	protected Range<ReadablePartial> range;
	
	/**
	 * Text of the left bound, fixed in the constructor.
	 */
	protected final String startInstant;
	
	protected final String endInstant;
	
	public TemporalRangeFunction(Range<ReadablePartial> range) {
		super();
		this.range = range;
		// Both bound texts are computed here, so the range must be non-null with both bounds set.
		// Later reassignment of range does not refresh them.
		this.startInstant = BaseLocalUtil.getStringRepresentation(range.getLeftBound().getValue());
		this.endInstant = BaseLocalUtil.getStringRepresentation(range.getRightBound().getValue());
	}
	
	public Range<ReadablePartial> getRange() {
		return range;
	}

	@Override
	protected String getParametersAsString() {
		// isAny is inherited; when it holds, the text is the literal ANY in place of the range.
		if(isAny()) {
			return "ANY";
		} else {
			return BaseLocalUtil.getStringRepresentation(range);
		}
	}
		
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// The exact class check keeps, for example, a TemporalInRange unequal to a
		// TemporalNotInRange even when both have the same range.
		if (obj == null || getClass() != obj.getClass()) return false;

		TemporalRangeFunction that = (TemporalRangeFunction) obj;

			return this.range.equals(that.range) && this.getFunctionName().equals(that.getFunctionName());
	}

	public String getStartInstant() {
		return startInstant;
	}

	public String getEndInstant() {
		return endInstant;
	}
	
	public String getStringRepresentation() {
		return getParametersAsString();
	}
}
