/*
 * Number type with numeric bounds and a metric. Infinite bounds mean unbounded; for example,
 * lowerBound(0) spans 0 to +∞. The wildcard is the range between the bounds, and the null value is
 * a DmnNumber built with no argument. Conversion back out passes the metric along.
 */
package com.zenvolor.dmn.data.type;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.data.numeric.DmnNumeric;
import com.zenvolor.dmn.data.numeric.DmnNumericInfinity;
import com.zenvolor.dmn.data.numeric.DmnNumericRange;

public class DmnNumberType extends DmnPrimitiveType {
	
	private DmnNumeric lowerBound;
	private DmnNumeric upperBound;
	/**
	 * Defaults to DmnNumberMetric.none() when the two-argument constructor is used.
	 */
	private DmnNumberMetric unit;
	
	public DmnNumberType(DmnNumeric lowerBound, DmnNumeric upperBound) {
		this(lowerBound, upperBound, DmnNumberMetric.none());
	}
	
	public DmnNumberType(DmnNumeric lowerBound, DmnNumeric upperBound, DmnNumberMetric unit) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.unit = unit;
	}

	public static DmnNumberType lowerBound(DmnNumeric lowerBound) {
		return new DmnNumberType(lowerBound, DmnNumericInfinity.POSITIVE_INFINITY);
	}
	
	public static DmnNumberType upperBound(DmnNumeric upperBound) {
		return new DmnNumberType(DmnNumericInfinity.NEGATIVE_INFINITY, upperBound);
	}
	
	public static DmnNumberType noBounds() {
		return new DmnNumberType(DmnNumericInfinity.NEGATIVE_INFINITY, DmnNumericInfinity.POSITIVE_INFINITY);
	}
	
	/**
	 * The wildcard covers exactly the permitted range; noBounds() spans -∞ to +∞.
	 */
	@Override
	public DmnObject createWildcardObject() {
		return DmnNumericRange.from(lowerBound, upperBound);
	}
	
	@Override
	public DmnObject createNullValueObject() {
		return new DmnNumber();
	}

	@Override
	public DmnObject toDmn(DmnConverter converter, Object value) {
		return converter.toDmnNumber(value);
	}
	
	/**
	 * The cast assumes a DmnNumber; a range or a variable number would throw ClassCastException.
	 */
	@Override
	public Object fromDmn(DmnConverter converter, DmnObject value) {
		return converter.fromDmnNumber((DmnNumber)value, unit);
	}
}
