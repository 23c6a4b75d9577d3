/*
 * Turns the numeric entries of one decision-table input column into range-test functions. The
 * column's allowed values become a domain range, and each selected row's entry is parsed into a
 * range and pulled inside that domain. The domain and all cell ranges then go through
 * RangeUtil.getDisjointRanges, and each returned range becomes one NumberInRange bound to the
 * clause.
 */
package com.zenvolor.dmn.generators;

import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.DmnInputClause;
import com.zenvolor.dmn.datatypes.Range;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.number.NumberInRange;
import com.zenvolor.dmn.utils.RangeUtil;
import com.zenvolor.dmn.utils.factories.NumberRangeFactory;

import java.util.LinkedList;
import java.util.List;

public class NumberFunctionGenerator extends FunctionGenerator<Double> {

	@Override
	protected List<Function<Double>> generateFunctions(DmnInputClause inputClause, List<Integer> rows) {

		// The domain range goes in first so that its whole extent, including parts no cell covers,
		// takes part in the split.
		List<Range<Double>> cellRanges = new LinkedList<>();

		NumberRangeFactory fac = new NumberRangeFactory();
		Range<Double> definedRange = fac.create(inputClause.getItemDefinition().getAllowedValues());

		cellRanges.add(definedRange);

		// Each row is an index into getEntries(). Rows must not be null, because the for-each loop
		// throws NullPointerException on it.
		for(Integer row : rows) {
			DmnExpression cell = inputClause.getEntries().get(row);

			NumberRangeFactory numberRangeFac = new NumberRangeFactory();
			Range<Double> cellRange = numberRangeFac.create(cell);
			cropCellRangeToAllowedValues(cellRange, definedRange);
			if(cellRange.getLeftBound().getValue().compareTo(definedRange.getLeftBound().getValue()) < 0) {
				cellRange.getLeftBound().setValue(definedRange.getLeftBound().getValue());
			}

			if(cellRange.getRightBound().getValue().compareTo(definedRange.getRightBound().getValue()) > 0) {
				cellRange.getRightBound().setValue(definedRange.getRightBound().getValue());
			}
			cellRanges.add(cellRange);
		}
		RangeUtil<Double> util = new RangeUtil<Double>();
		List<Range<Double>> distinctRanges = util.getDisjointRanges(cellRanges);
		
		List<Function<Double>> result = new LinkedList<>();
		for(Range<Double> range : distinctRanges) {
			Function<Double> function = new NumberInRange(range);
			function.setClause(inputClause);
			result.add(function);
		}
		
		return result;
	}
	
	/**
	 * A left bound moves when it lies below the domain's left value, or sits on it while the
	 * domain excludes that value. For example, domain (0..100] and cell [0..50] give (0..50], and
	 * a moved bound copies the edge's open flag.
	 */
	private void cropCellRangeToAllowedValues(Range<Double> cellRange, Range<Double> definedRange) {
		if(cellRange.getLeftBound().lessThan(definedRange.getLeftBound().getValue())
				|| (cellRange.getLeftBound().getValue().compareTo(definedRange.getLeftBound().getValue()) == 0
					&& definedRange.getLeftBound().isOpen())) {
			cellRange.getLeftBound().setValue(definedRange.getLeftBound().getValue());
			cellRange.getLeftBound().setOpen(definedRange.getLeftBound().isOpen());
		}
		if(cellRange.getRightBound().greaterThan(definedRange.getRightBound())) {
			cellRange.getRightBound().setValue(definedRange.getRightBound().getValue());
			cellRange.getRightBound().setOpen(definedRange.getRightBound().isOpen());
		}
	}

}
