/*
 * A date-only DmnDateTime whose DateTime constructor keeps just the ISO date part of the value.
 */
package com.zenvolor.dmn.data.calendric;

import com.fasterxml.jackson.annotation.JsonTypeName;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

@JsonTypeName("date")
public class DmnDate extends DmnDateTime {

    public DmnDate() {
        super();
    }

    public DmnDate(String dateString) {
        super(dateString);
    }

    public DmnDate(DateTime dateTime) {
        // Formats as yyyy-MM-dd, dropping the time, before the string constructor parses it.
        this(dateTime.toString(ISODateTimeFormat.date()));
    }

    @Override
    public DmnDate newFrom(DateTime dateTime) {
        return new DmnDate(dateTime);
    }
}
