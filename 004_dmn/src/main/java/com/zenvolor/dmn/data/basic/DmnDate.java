/*
 * A date-only variant of DmnDateTime: built from a DateTime, it keeps just the ISO calendar date,
 * and date arithmetic returns DmnDate values.
 */
package com.zenvolor.dmn.data.basic;

import com.fasterxml.jackson.annotation.JsonTypeName;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

@JsonTypeName("date")
public class DmnDate extends DmnDateTime {

	public DmnDate() {
	}

	public DmnDate(String string) {
		super(string);
	}

	public DmnDate(DateTime dateTime) {
		this(dateTime.toString(ISODateTimeFormat.date()));
	}

	@Override
	public DmnDate newFrom(DateTime dateTime) {
		return new DmnDate(dateTime);
	}
}
