/*
 * Wraps a DMN date-time held as its ISO string and parses it into a Joda DateTime on first use,
 * caching the result. Equality, hashing and every comparison work on the instant's epoch millis,
 * so the same moment written with different offsets counts as equal. Date arithmetic returns a new
 * instance and leaves this one unchanged.
 */
package com.zenvolor.dmn.data.basic;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.data.DmnComparable;
import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.data.variable.DmnVariableDefaultObject;
import com.zenvolor.dmn.data.variable.DmnVariableObject;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

@JsonTypeName("datetime")
public class DmnDateTime extends DmnAbstractObject implements DmnComparable<DmnDateTime> {

	/**
	 * Stays null after the no-arg constructor; replaceNullValuesWithNullObjects then yields
	 * DmnNull.
	 */
	private String value;
	/**
	 * Cache filled from value by the first getDateTime call.
	 */
	private DateTime dateTime;

	public DmnDateTime() {
	}

	public DmnDateTime(String string) {
		this.value = string;
	}

	public DmnDateTime(DateTime dateTime) {
		// The format drops milliseconds, so 10:15:30.500 is stored as 10:15:30 plus its offset and
		// sub-second precision is lost.
		this(dateTime.toString(ISODateTimeFormat.dateTimeNoMillis()));
	}

	public DmnDateTime newFrom(DateTime dateTime) {
		return new DmnDateTime(dateTime);
	}

	public String getValue() {
		return value;
	}

	public DateTime asJodaDateTime() {
		return getDateTime();
	}

	public DateTime getDateTime() {
		if (dateTime == null) {
			// The ISO parser throws IllegalArgumentException on a malformed string.
			dateTime = DateTime.parse(value);
		}
		return dateTime;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only the instant's millis, like equals, so equal instants in different zones hash alike.
		result = prime * result + ((getDateTime() == null) ? 0 : Long.valueOf(getDateTime().getMillis()).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		DmnDateTime other = (DmnDateTime) obj;

		if (this.getDateTime() == null && other.getDateTime() != null) {
			return false;
		}

		return this.getDateTime().getMillis() == other.getDateTime().getMillis();
	}

	@Override
	public DmnBoolean isLessThan(DmnDateTime otherObject) {
		return new DmnBoolean(compareTo(otherObject) < 0);
	}

	@Override
	public DmnBoolean isGreaterThan(DmnDateTime otherObject) {
		return new DmnBoolean(compareTo(otherObject) > 0);
	}

	@Override
	public DmnBoolean isEqualTo(DmnDateTime otherObject) {
		return new DmnBoolean(compareTo(otherObject) == 0);
	}

	@Override
	public DmnLogical isLessThanOrEqualTo(DmnDateTime otherObject) {
		// Runs compareTo twice and merges the two DmnBoolean results with or.
		return isLessThan(otherObject).or(isEqualTo(otherObject));
	}

	@Override
	public DmnLogical isGreaterThanOrEqualTo(DmnDateTime otherObject) {
		return isGreaterThan(otherObject).or(isEqualTo(otherObject));
	}

	/**
	 * 2020-01-01T01:00+01:00 and 2020-01-01T00:00Z have equal millis, so this returns 0.
	 */
	private int compareTo(DmnDateTime otherNumberDateTime) {
		Long lhs = new Long(getDateTime().getMillis());
		Long rhs = new Long(otherNumberDateTime.getDateTime().getMillis());
		return lhs.compareTo(rhs);
	}

	@Override
	public DmnVariableObject asVariableObject() {
		return new DmnVariableDefaultObject(this);
	}

	public DmnDateTime dayAdd(DmnNumber daysToAdd) {
		// intValue drops any fraction, so 1.9 adds one day.
		DateTime newDateTime = getDateTime().plusDays(daysToAdd.getValue().intValue());
		return newFrom(newDateTime);
	}

	public DmnDateTime monthAdd(DmnNumber monthsToAdd) {
		// Joda clamps to the month's last day, so January 31 plus one month gives February 28 or
		// 29.
		DateTime newDateTime = getDateTime().plusMonths(monthsToAdd.getValue().intValue());
		return newFrom(newDateTime);
	}

	public DmnDateTime yearAdd(DmnNumber yearsToAdd) {
		DateTime newDateTime = getDateTime().plusYears(yearsToAdd.getValue().intValue());
		return newFrom(newDateTime);
	}

	@Override
	public DmnObject replaceNullValuesWithNullObjects() {
		return getValue() == null ? new DmnNull() : this;
	}
}
