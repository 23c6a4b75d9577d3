/*
 * Wraps a DMN date-time value that is stored as ISO text, parsed into a Joda DateTime on first use
 * and then cached. Equality, hashing and ordering compare only the epoch milliseconds of the
 * parsed instant. When the other operand is not a DmnDateTime, the comparison and difference
 * methods pass the question to that operand with the roles reversed. dayAdd, monthAdd and yearAdd
 * branch on the kind of numeric argument: a number shifts the instant, a range maps both of its
 * bounds, an infinity maps to a calendric infinity, and a variable number yields a set of results.
 */
package com.zenvolor.dmn.data.calendric;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnAbstractObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.data.numeric.DmnNumeric;
import com.zenvolor.dmn.data.numeric.DmnNumericInfinity;
import com.zenvolor.dmn.data.numeric.DmnNumericRange;
import com.zenvolor.dmn.data.variable.DmnVariableDateTime;
import com.zenvolor.dmn.data.variable.DmnVariableDefaultObject;
import com.zenvolor.dmn.data.variable.DmnVariableNumber;
import com.zenvolor.dmn.data.variable.DmnVariableObject;

import java.util.Collection;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Years;
import org.joda.time.format.ISODateTimeFormat;

@JsonTypeName(value="datetime")
public class DmnDateTime extends DmnAbstractObject implements DmnCalendric {

	/**
	 * This text is the authoritative state and is always written to JSON, even when it is null;
	 * dateTime is derived from it.
	 */
	@JsonInclude(JsonInclude.Include.ALWAYS)
	private String value;
	
	/**
	 * This is a parse cache. getDateTime fills it the first time it is needed and reuses it
	 * afterwards, and it is kept out of JSON.
	 */
	@JsonIgnore
	private DateTime dateTime;

	public DmnDateTime() {
		// required for jackson
	}

	public DmnDateTime(DateTime dateTime) {
		// The dateTimeNoMillis format drops milliseconds, so 10:15:30.250 is stored as 10:15:30
		// and parses back as 10:15:30.000, which changes equality and ordering with the original
		// instant.
		this(dateTime.toString(ISODateTimeFormat.dateTimeNoMillis()));
	}

	/**
	 * The text is not checked here, so a malformed string only fails later when getDateTime parses
	 * it.
	 */
	public DmnDateTime(String text) {
		this.value = text;
	}

	/**
	 * Each add method builds its result through this, so every result passes through the
	 * millisecond-dropping text form.
	 */
	public DmnDateTime newFrom(DateTime dateTime) {
		return new DmnDateTime(dateTime);
	}

	public String getValue() {
		return value;
	}

    public DateTime asJodaDateTime() {
        return getDateTime();
    }

	/**
	 * DateTime.parse keeps the offset written in the text, so the field getters below read local
	 * fields in that offset. A null value returns null, and unparseable text throws from this
	 * method.
	 */
	public DateTime getDateTime() {
		if(dateTime == null && value != null) {
			dateTime = DateTime.parse(value);
		}
		return dateTime;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the instant of the parsed DateTime, so it parses and may throw; like equals it uses
		// only millis, so two values at the same instant in different zones hash alike.
		result = prime * result + ((getDateTime() == null) ? 0 : Long.valueOf(getDateTime().getMillis()).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Because of the getClass test, a subclass instance is never equal to a plain DmnDateTime.
		if (obj == null || getClass() != obj.getClass())
			return false;
		DmnDateTime other = (DmnDateTime) obj;
		// Two null-valued objects are equal; a null value on only one side makes them unequal.
		if (value == null) {
			return (other.value == null);
		} else if (other.value == null) {
			return false;
		} else {
			// Because only the instant is compared, 10:00+01:00 equals 09:00Z even though the
			// stored texts differ.
			return getDateTime().getMillis() == other.getDateTime().getMillis();
		}
	}

	@Override
	public DmnLogical isLessThan(DmnCalendric otherObject) {
		if(otherObject instanceof DmnDateTime) {
			DmnDateTime otherDateTime = (DmnDateTime) otherObject;
			// compareTo needs a non-null value on both sides, because getDateTime returns null for
			// a null value and reading its millis then fails.
			return new DmnBoolean(compareTo(otherDateTime) < 0);
		} else {
			// Other calendric kinds answer "this < other" as "other >= this", so their own logic
			// decides the result.
			return otherObject.isGreaterThanOrEqualTo(this);
		}
	}

	@Override
	public DmnLogical isGreaterThan(DmnCalendric otherObject) {
		if(otherObject instanceof DmnDateTime) {
			DmnDateTime otherDateTime = (DmnDateTime) otherObject;
			return new DmnBoolean(compareTo(otherDateTime) > 0);
		} else {
			// The question "this > other" is asked as "other < this".
			return otherObject.isLessThan(this);
		}
	}

	@Override
	public DmnLogical isEqualTo(DmnCalendric otherObject) {
		if(otherObject instanceof DmnDateTime) {
    		DmnDateTime otherDateTime = (DmnDateTime) otherObject;
    		return new DmnBoolean(compareTo(otherDateTime) == 0);
    	} else {
    		return otherObject.isEqualTo(this);
		}
	}

	@Override
	public DmnLogical isLessThanOrEqualTo(DmnCalendric otherObject) {
		// This makes two separate calls and combines them with the DmnLogical or, so the other
		// operand's logic may run twice.
		return this.isLessThan(otherObject).or(this.isEqualTo(otherObject));
	}

	@Override
	public DmnLogical isGreaterThanOrEqualTo(DmnCalendric otherObject) {
		return this.isGreaterThan(otherObject).or(this.isEqualTo(otherObject));
	}

	private int compareTo(DmnDateTime otherDateTime) {
		Long lhs = new Long(getDateTime().getMillis());
		Long rhs = new Long(otherDateTime.getDateTime().getMillis());
		return lhs.compareTo(rhs);
	}

	@Override
	public DmnVariableObject asVariableObject() {
		return new DmnVariableDefaultObject(this);
	}

	@Override
	public DmnCalendric dayAdd(DmnNumeric daysToAdd) {
		if (daysToAdd instanceof DmnNumber) {
			DmnNumber daysNumber = (DmnNumber) daysToAdd;
			// The number is converted with intValue before Joda adds it. Joda adds days in local
			// fields, so across a daylight-saving change the wall-clock time stays the same.
			return newFrom(getDateTime().plusDays(daysNumber.getValue().intValue()));
		} else if (daysToAdd instanceof DmnNumericRange) {
			DmnNumericRange daysRange = (DmnNumericRange) daysToAdd;
			// Each bound goes back through dayAdd, so a bound can itself be a number or an
			// infinity. For example, a range of 1..3 days added to 2020-01-31T00:00:00Z gives the
			// range from Feb 1 to Feb 3.
			return DmnCalendricRange.from(dayAdd(daysRange.getLowerBound()), dayAdd(daysRange.getUpperBound()));
		} else if (daysToAdd instanceof DmnNumericInfinity) {
			DmnNumericInfinity daysInfinity = (DmnNumericInfinity) daysToAdd;
			if (daysInfinity.isNegativeInfinity()) {
				return DmnCalendricInfinity.NEGATIVE_INFINITY;
			} else {
				return DmnCalendricInfinity.POSITIVE_INFINITY;
			}
		} else if (daysToAdd instanceof DmnVariableNumber) {
			DmnVariableNumber daysVariable = (DmnVariableNumber) daysToAdd;
			// The HashSet collapses results that share an instant, because equals and hashCode
			// compare only millis.
			Collection<DmnCalendric> results = new HashSet<DmnCalendric>();
			Collection<DmnNumeric> elements = daysVariable.getValue();
			for (DmnNumeric element : elements) {
				results.add(dayAdd(element));
			}
			return new DmnVariableDateTime(results);
		} else {
			// Any other numeric kind is not supported and ends here.
			throw new IllegalStateException();
		}
	}

	@Override
	public DmnCalendric monthAdd(DmnNumeric monthsToAdd) {
		if (monthsToAdd instanceof DmnNumber) {
			DmnNumber monthsNumber = (DmnNumber) monthsToAdd;
			// Joda clamps to the last valid day of the month, so 2020-01-31 plus 1 month gives
			// 2020-02-29.
			return newFrom(getDateTime().plusMonths(monthsNumber.getValue().intValue()));
		} else if (monthsToAdd instanceof DmnNumericRange) {
			DmnNumericRange monthsRange = (DmnNumericRange) monthsToAdd;
			return DmnCalendricRange.from(monthAdd(monthsRange.getLowerBound()), monthAdd(monthsRange.getUpperBound()));
		} else if (monthsToAdd instanceof DmnNumericInfinity) {
			DmnNumericInfinity monthsInfinity = (DmnNumericInfinity) monthsToAdd;
			if (monthsInfinity.isNegativeInfinity()) {
				return DmnCalendricInfinity.NEGATIVE_INFINITY;
			} else {
				return DmnCalendricInfinity.POSITIVE_INFINITY;
			}
		} else if (monthsToAdd instanceof DmnVariableNumber) {
			DmnVariableNumber monthsVariable = (DmnVariableNumber) monthsToAdd;
			Collection<DmnCalendric> results = new HashSet<DmnCalendric>();
			Collection<DmnNumeric> elements = monthsVariable.getValue();
			for (DmnNumeric element : elements) {
				results.add(monthAdd(element));
			}
			return new DmnVariableDateTime(results);
		} else {
			throw new IllegalStateException();
		}
	}

	@Override
	public DmnCalendric yearAdd(DmnNumeric yearsToAdd) {
		if (yearsToAdd instanceof DmnNumber) {
			DmnNumber yearsNumber = (DmnNumber) yearsToAdd;
			// A leap day is clamped the same way, so 2020-02-29 plus 1 year gives 2021-02-28.
			return newFrom(getDateTime().plusYears(yearsNumber.getValue().intValue()));
		} else if (yearsToAdd instanceof DmnNumericRange) {
			DmnNumericRange yearsRange = (DmnNumericRange) yearsToAdd;
			return DmnCalendricRange.from(yearAdd(yearsRange.getLowerBound()), yearAdd(yearsRange.getUpperBound()));
		} else if (yearsToAdd instanceof DmnNumericInfinity) {
			DmnNumericInfinity yearsInfinity = (DmnNumericInfinity) yearsToAdd;
			if (yearsInfinity.isNegativeInfinity()) {
				return DmnCalendricInfinity.NEGATIVE_INFINITY;
			} else {
				return DmnCalendricInfinity.POSITIVE_INFINITY;
			}
		} else if (yearsToAdd instanceof DmnVariableNumber) {
			DmnVariableNumber yearsVariable = (DmnVariableNumber) yearsToAdd;
			Collection<DmnCalendric> results = new HashSet<DmnCalendric>();
			Collection<DmnNumeric> elements = yearsVariable.getValue();
			for (DmnNumeric element : elements) {
				results.add(yearAdd(element));
			}
			return new DmnVariableDateTime(results);
		} else {
			throw new IllegalStateException();
		}
	}

	@Override
	public DmnObject replaceNullValuesWithNullObjects() {
		// A null value becomes a DmnNull, so later steps never see a DmnDateTime that holds no
		// text.
		return (getValue() == null) ? new DmnNull() : this;
	}

	@Override
	public DmnCalendric join(DmnCalendric other) {
		// A single instant is wrapped as a one-element variable, the other value is merged in, and
		// the result is condensed.
		return new DmnVariableDateTime(this).combineWith(other).condense();
	}

	@Override
	public boolean includes(DmnCalendric other) {
		// For a single instant, inclusion means equality by millis, so any non-DmnDateTime
		// argument gives false.
		return equals(other);
	}

	@Override
	public DmnNumeric day() {
		return new DmnNumber(this.asJodaDateTime().getDayOfMonth());
	}

	@Override
	public DmnNumeric month() {
		return new DmnNumber(this.asJodaDateTime().getMonthOfYear());
	}

	@Override
	public DmnNumeric year() {
		return new DmnNumber(this.asJodaDateTime().getYear());
	}

	@Override
	public DmnNumeric weekday() {
		// Joda numbers the days of the week Monday=1 through Sunday=7.
		return new DmnNumber(this.asJodaDateTime().getDayOfWeek());
	}

	@Override
	public DmnNumeric hour() {
		return new DmnNumber(this.asJodaDateTime().getHourOfDay());
	}

	@Override
	public DmnNumeric minute() {
		return new DmnNumber(this.asJodaDateTime().getMinuteOfHour());
	}

	@Override
	public DmnNumeric dayDiffTo(DmnCalendric later) {
		if (later instanceof DmnDateTime) {
			DmnDateTime laterDate = (DmnDateTime) later;
			// daysBetween counts only whole days and is negative when later is earlier. For
			// example, 2020-01-01T12:00Z to 2020-01-02T11:00Z gives 0.
			return new DmnNumber(Days.daysBetween(this.asJodaDateTime(), laterDate.asJodaDateTime()).getDays());
		} else {
			// The other operand computes its difference to this, and the sign is flipped; for
			// example, a reverse result of 5 becomes -5.
			return later.dayDiffTo(this).multiply(new DmnNumber(-1));
		}
	}

	@Override
	public DmnNumeric monthDiffTo(DmnCalendric later) {
		if (later instanceof DmnDateTime) {
			DmnDateTime laterDate = (DmnDateTime) later;
			return new DmnNumber(Months.monthsBetween(this.asJodaDateTime(), laterDate.asJodaDateTime()).getMonths());
		} else {
			return later.monthDiffTo(this).multiply(new DmnNumber(-1));
		}
	}

	@Override
	public DmnNumeric yearDiffTo(DmnCalendric later) {
		if (later instanceof DmnDateTime) {
			DmnDateTime laterDate = (DmnDateTime) later;
			return new DmnNumber(Years.yearsBetween(this.asJodaDateTime(), laterDate.asJodaDateTime()).getYears());
		} else {
			return later.yearDiffTo(this).multiply(new DmnNumber(-1));
		}
	}

	@Override
	public DmnNumeric hourDiffTo(DmnCalendric later) {
		if (later instanceof DmnDateTime) {
			DmnDateTime laterDate = (DmnDateTime) later;
			// Offsets cancel out because instants are compared: 09:00Z to 10:30+01:00, which is
			// 09:30Z, gives 0 hours.
			return new DmnNumber(Hours.hoursBetween(this.asJodaDateTime(), laterDate.asJodaDateTime()).getHours());
		} else {
			return later.hourDiffTo(this).multiply(new DmnNumber(-1));
		}
	}

	@Override
	public DmnNumeric minutesDiffTo(DmnCalendric later) {
		if (later instanceof DmnDateTime) {
			DmnDateTime laterDate = (DmnDateTime) later;
			return new DmnNumber(Minutes.minutesBetween(this.asJodaDateTime(), laterDate.asJodaDateTime()).getMinutes());
		} else {
			return later.minutesDiffTo(this).multiply(new DmnNumber(-1));
		}
	}

	@Override
	public DmnString asDmnString() {
		// The stored text is returned as it is, without reformatting, and a null value is wrapped
		// as well.
		return new DmnString(value);
	}

}
