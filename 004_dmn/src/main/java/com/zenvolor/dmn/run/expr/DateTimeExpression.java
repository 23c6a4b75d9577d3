/*
 * Literal node for calendar values: static factories parse a string or wrap a Joda DateTime into a
 * DmnDate, DmnTime or DmnDateTime, and eval returns that stored object unchanged.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.calendric.DmnDate;
import com.zenvolor.dmn.data.calendric.DmnDateTime;
import com.zenvolor.dmn.data.calendric.DmnTime;

import org.joda.time.DateTime;

public class DateTimeExpression extends AbstractSimpleValueExpression {

	/**
	 * The field is declared as DmnDateTime yet also holds DmnDate and DmnTime values, so both must
	 * be subtypes of it.
	 */
	private DmnDateTime dateTime;

	/**
	 * Because the constructor is private, instances come only from the from* factories.
	 */
	private DateTimeExpression(DmnDateTime dateTime) {
		this.dateTime = dateTime;
	}

	@Override
	DmnObject eval() {
		return dateTime;
	}
	
	public static DateTimeExpression fromDate(String dateString) {
		return new DateTimeExpression(new DmnDate(dateString));
	}

	public static DateTimeExpression fromDate(DateTime jodaDateTime) {
		return new DateTimeExpression(new DmnDate(jodaDateTime));
	}


	public static DateTimeExpression fromTime(String timeString) {
		return new DateTimeExpression(new DmnTime(timeString));
	}

	public static DateTimeExpression fromTime(DateTime jodaDateTime) {
		return new DateTimeExpression(new DmnTime(jodaDateTime));
	}

	public static DateTimeExpression fromDateTime(String dateTimeString) {
		return new DateTimeExpression(new DmnDateTime(dateTimeString));
	}

	public static DateTimeExpression fromDateTime(DateTime jodaDateTime) {
		return new DateTimeExpression(new DmnDateTime(jodaDateTime));
	}

}
