/*
 * Builds comparison functions for a time, date or date-time input column of a decision table.
 * generateFunctions picks a range factory from the column's data type and stores the
 * allowed-values range in definedRange. It collects that range and the clamped range of each
 * selected entry into cellRanges, then feeds the list to RangeUtil.getDisjointRanges. Each
 * returned range is tidied by cleanRange and mapped to the narrowest fitting test: equality, a
 * one-sided comparison or an in-range check. definedRange must be set before addCellRanges reads
 * it.
 */
package com.zenvolor.dmn.generators;

import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.DmnInputClause;
import com.zenvolor.dmn.datatypes.Range;
import com.zenvolor.dmn.datatypes.RangeBound;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.temporal.TemporalEquals;
import com.zenvolor.dmn.functions.temporal.TemporalGreater;
import com.zenvolor.dmn.functions.temporal.TemporalGreaterOrEqual;
import com.zenvolor.dmn.functions.temporal.TemporalInRange;
import com.zenvolor.dmn.functions.temporal.TemporalLess;
import com.zenvolor.dmn.functions.temporal.TemporalLessOrEqual;
import com.zenvolor.dmn.utils.RangeUtil;
import com.zenvolor.dmn.utils.factories.DateRangeFactory;
import com.zenvolor.dmn.utils.factories.DateTimeRangeFactory;
import com.zenvolor.dmn.utils.factories.GenericRangeFactory;
import com.zenvolor.dmn.utils.factories.TimeRangeFactory;

import java.util.LinkedList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.ReadablePartial;
import org.joda.time.base.BaseLocal;

@SuppressWarnings({"unchecked"})
public class TemporalFunctionGenerator extends FunctionGenerator<ReadablePartial> {

	// Rebuilt on every generateFunctions call, and its first element is the domain range.
	private List<Range<ReadablePartial>> cellRanges = new LinkedList<>();
	private Range<ReadablePartial> definedRange;

	@Override
	protected List<Function<ReadablePartial>> generateFunctions(DmnInputClause inputClause, List<Integer> rows) {
		List<Function<ReadablePartial>> result = new LinkedList<>();
		// Reset so that ranges from an earlier call on this instance do not leak into this one.
		cellRanges = new LinkedList<>();
		
		GenericRangeFactory<ReadablePartial> fac;
		switch(inputClause.getItemDefinition().getDataType()) {
			case TIME:
				fac = new TimeRangeFactory();
				break;
			case DATE:
				fac = new DateRangeFactory();
				break;
			case DATETIME:
				fac = new DateTimeRangeFactory();
				break;
			default:
				// Only TIME, DATE and DATETIME columns are handled, and any other type fails here.
				throw new IllegalStateException();
		}
		this.definedRange = fac.create(inputClause.getItemDefinition().getAllowedValues());
		cellRanges.add(definedRange);
		addCellRanges(inputClause, rows);

		RangeUtil<ReadablePartial> rangeUtil = new RangeUtil<ReadablePartial>();
		List<Range<ReadablePartial>> disjointRanges = rangeUtil.getDisjointRanges(cellRanges);
		
		for(Range<ReadablePartial> range : disjointRanges) {
			range = cleanRange(range);
			if(range == null) {
				continue;
			}
			
			Function<ReadablePartial> function;
			RangeBound<ReadablePartial> leftBound = range.getLeftBound();
			RangeBound<ReadablePartial> rightBound = range.getRightBound();
			// A closed range whose two ends hold the same value, such as [t..t], matches only that
			// one value.
			if(!leftBound.isOpen() && !rightBound.isOpen() && leftBound.getValue().equals(rightBound.getValue())) {
				function = new TemporalEquals(leftBound.getValue());
			} else if(leftBound.equals(definedRange.getLeftBound()) && rightBound.lessThan(definedRange.getRightBound())) {
				if(rightBound.isOpen()) {
					function = new TemporalLess(rightBound.getValue());
				} else {
					function = new TemporalLessOrEqual(rightBound.getValue());
				}
			} else if(rightBound.equals(definedRange.getRightBound()) && leftBound.greaterThan(definedRange.getLeftBound())) {
				if(leftBound.isOpen()) {
					function = new TemporalGreater(leftBound.getValue());
				} else {
					function = new TemporalGreaterOrEqual(leftBound.getValue());
				}
			} else {
				function = new TemporalInRange(range);
			}
			function.setClause(inputClause);
			result.add(function);
		}
		return result;
	}
	
	// Works on ranges whose ends are one step apart, t and t+1. If both ends are open no value
	// fits, so null tells the caller to skip the range. If one end is open, that end is moved onto
	// the other value and closed, so (t..t+1] becomes [t+1..t+1] and later maps to TemporalEquals.
	// The range passed in is changed in place.
	private Range<ReadablePartial> cleanRange(Range<ReadablePartial> range) {
		if(rangeValuesAreAdjoining(range)) {
			if(range.getLeftBound().isOpen() && range.getRightBound().isOpen()) {
				return null;
			}
			else if(range.getLeftBound().isOpen() && !range.getRightBound().isOpen()) {
				RangeBound<ReadablePartial> oldBound = range.getLeftBound();
				range.setLeftBound(new RangeBound<ReadablePartial>(getBaseLocalPlusOne(oldBound.getValue()), RangeBound.Side.LEFT, false));
			}
			else if(!range.getLeftBound().isOpen() && range.getRightBound().isOpen()) {
				RangeBound<ReadablePartial> oldBound = range.getRightBound();
				range.setRightBound(new RangeBound<ReadablePartial>(getBaseLocalMinusOne(oldBound.getValue()), RangeBound.Side.RIGHT, false));
			}
		}
		return range;
	}
	
	private boolean rangeValuesAreAdjoining(Range<ReadablePartial> range) {
		ReadablePartial left = range.getLeftBound().getValue();
		ReadablePartial right = range.getRightBound().getValue();
		return right.equals(getBaseLocalPlusOne(left));
	}

	// The step is one day for LocalDate and one second for LocalTime and LocalDateTime, and
	// rangeValuesAreAdjoining uses this same step.
	private BaseLocal getBaseLocalPlusOne(ReadablePartial baseLocal) {
		if(baseLocal instanceof LocalDate) {
			return ((LocalDate)baseLocal).plusDays(1);
		} else if(baseLocal instanceof LocalTime) {
			return ((LocalTime)baseLocal).plusSeconds(1);
		} else if(baseLocal instanceof LocalDateTime) {
			return ((LocalDateTime)baseLocal).plusSeconds(1);
		} else {
			throw new IllegalArgumentException("Unknown DataType : " + baseLocal.getClass().getSimpleName());
		}
	}

	private BaseLocal getBaseLocalMinusOne(ReadablePartial baseLocal) {
		if(baseLocal instanceof LocalDate) {
			return ((LocalDate)baseLocal).minusDays(1);
		} else if(baseLocal instanceof LocalTime) {
			return ((LocalTime)baseLocal).minusSeconds(1);
		} else if(baseLocal instanceof LocalDateTime) {
			return ((LocalDateTime)baseLocal).minusSeconds(1);
		} else {
			throw new IllegalArgumentException("Unknown DataType for " + baseLocal.getClass().getSimpleName());
		}
	}


	private void addCellRanges(DmnInputClause column, List<Integer> rows) {
		for(int i=0;i<column.getEntries().size();i++) {
			// A null rows list selects every entry; otherwise only the entries whose index the
			// list contains are used.
			if(rows == null || rows.contains(i)) {
				addCellRange(column.getEntries().get(i), column);
			}
		}
	}

	private void addCellRange(DmnExpression cell, DmnInputClause column) {
		// The factory is chosen from the same data type as in generateFunctions, so cells and
		// domain are parsed the same way.
		GenericRangeFactory<ReadablePartial> fac = null;
		switch(column.getItemDefinition().getDataType()) {
			case TIME:
				fac = new TimeRangeFactory();
				break;
			case DATE:
				fac = new DateRangeFactory();
				break;
			case DATETIME:
				fac = new DateTimeRangeFactory();
				break;
			default:
				throw new IllegalStateException();
		}
		// definedRange must already hold the current column's domain, since the clamps below read
		// it.
		Range<ReadablePartial> cellRange = fac.create(cell);
		// A cell bound moved onto the domain edge takes both the value and the open flag of
		// that edge.
		if(cellRange.getLeftBound().lessThan(definedRange.getLeftBound())) {
			cellRange.setLeftBound(new RangeBound<ReadablePartial>(definedRange.getLeftBound().getValue(), RangeBound.Side.LEFT, definedRange.getLeftBound().isOpen()));
		}
		if(cellRange.getRightBound().greaterThan(definedRange.getRightBound())) {
			cellRange.setRightBound(new RangeBound<ReadablePartial>(definedRange.getRightBound().getValue(), RangeBound.Side.RIGHT, definedRange.getRightBound().isOpen()));
		}
		cellRanges.add(cellRange);
	}


}
