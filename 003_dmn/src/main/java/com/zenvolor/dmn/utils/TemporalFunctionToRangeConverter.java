/*
 * Turns a temporal function into the range of partial dates or times it covers. Range functions
 * and range literals are copied, an any-function spans the column type's full bounds, and
 * comparison functions pair their earliest literal with those bounds. Null means the function is
 * not temporal, has no usable literals, or has an unhandled name.
 */
package com.zenvolor.dmn.utils;

import com.zenvolor.dmn.datatypes.Range;
import com.zenvolor.dmn.datatypes.RangeFactory;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.temporal.TemporalFunction;
import com.zenvolor.dmn.functions.temporal.TemporalRangeFunction;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.joda.time.ReadablePartial;
import org.joda.time.base.BaseLocal;

public class TemporalFunctionToRangeConverter {

	/**
	 * A null function also returns null, because instanceof is false for null.
	 */
	public static Range<ReadablePartial> convert(Function<ReadablePartial> function) {
		if (!(function instanceof TemporalFunction)) {
			return null;
		} 

		if (function instanceof TemporalRangeFunction) {
			TemporalRangeFunction rangeFunction = (TemporalRangeFunction) function;
			return RangeFactory.copyOf(rangeFunction.getRange());
		} 

		// Both bounds come from the clause's data type and are read before the any check because
		// several later branches need them.
		ReadablePartial minValue = BaseLocalUtil.getMinValueForColumnType(function.getClause().getItemDefinition().getDataType());
		ReadablePartial maxValue = BaseLocalUtil.getMaxValueForColumnType(function.getClause().getItemDefinition().getDataType());

		if (function.isAny()) {
			return RangeFactory.getClosedRange(minValue, maxValue);
		}

		Set paraSet = function.getParameterLiteralsAsSet();

		List<ReadablePartial> paraList = new LinkedList<ReadablePartial>();

		// Point values gathered before a range literal is reached are dropped when that range is
		// returned.
		for (Object obj: paraSet) {
			if (obj instanceof Range) {
				// A copy of the range literal is returned and ends the scan.
				return RangeFactory.copyOf((Range<ReadablePartial>) obj);
			} else {
				try {
					// Values that are not BaseLocal fail the cast and are skipped rather than
					// ending the conversion.
					BaseLocal instant = (BaseLocal) obj;
					paraList.add(instant);
				} catch (ClassCastException e) {
					//ignore all non BaseLocal parameters
				}
			}

		}

		if (paraList.size() == 0) {
			return null;
		} else {
			// Sorting puts the earliest value first, so literals 10:00 and 08:00 under LESS_THAN
			// give the range from the minimum up to 08:00, excluding 08:00.
			Collections.sort(paraList);

			switch (function.getFunctionName()) {

			case EQUALS : 
			case NOT_EQUALS : 
				return RangeFactory.getClosedRange(paraList.get(0), paraList.get(0));

			case LESS_THAN :
				return RangeFactory.getRightOpenRange(minValue, paraList.get(0));

			case LESS_OR_EQUALS :
				return RangeFactory.getClosedRange(minValue, paraList.get(0));

			case GREATER_THAN :
				return RangeFactory.getLeftOpenRange(paraList.get(0), maxValue);

			case GREATER_OR_EQUALS :
				return RangeFactory.getClosedRange(paraList.get(0), maxValue);

			case IN_RANGE :
			case NOT_IN_RANGE :
				// The two earliest sorted values become the closed bounds.
				return RangeFactory.getClosedRange(paraList.get(0), paraList.get(1));

			default :
				return null;
			}
		} 

	}
}
