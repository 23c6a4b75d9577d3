/*
 * A time-only variant of DmnDateTime: from a DateTime it keeps the time of day and offset, without
 * milliseconds and prefixed with "T", and arithmetic returns DmnTime values.
 */
package com.zenvolor.dmn.data.basic;

import com.fasterxml.jackson.annotation.JsonTypeName;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

@JsonTypeName("time")
public class DmnTime extends DmnDateTime {
	
	public DmnTime() {
	}

	public DmnTime(String string) {
		super(string);
	}
	
	public DmnTime (DateTime dateTime) {
		this("T" + dateTime.toString(ISODateTimeFormat.timeNoMillis()));
	}
	
	@Override
	public DmnTime newFrom(DateTime dateTime) {
		return new DmnTime(dateTime);
	}	
}
