/*
 * A DmnDateTime serialized as "time" whose DateTime constructor keeps only the time of day,
 * prefixed with "T", and whose newFrom keeps arithmetic results as DmnTime.
 */
package com.zenvolor.dmn.data.calendric;

import com.fasterxml.jackson.annotation.JsonTypeName;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

@JsonTypeName(value="time")
public class DmnTime extends DmnDateTime {

	public DmnTime() {
		super();
	}

	public DmnTime(String text) {
		super(text);
	}

	public DmnTime(DateTime dateTime) {
		this("T" + dateTime.toString(ISODateTimeFormat.timeNoMillis()));
	}

	@Override
	public DmnTime newFrom(DateTime dateTime) {
		return new DmnTime(dateTime);
	}

}
