/*
 * Represents a span of calendar values between two bounds, where a bound can be a date-time or an
 * infinity, and answers calendar questions about the span as sets of possible values. The static
 * factory orders the bounds or collapses them to one value, and every arithmetic method shifts
 * both bounds and rebuilds through that factory. The component getters (day, month, weekday, hour,
 * minute) first return the full cycle when the span is infinite or long enough; otherwise they
 * return either one numeric range or two ranges joined at the cycle's wrap point. Comparisons
 * return three-valued logic: an overlap yields a variable boolean rather than a plain true or
 * false.
 */
package com.zenvolor.dmn.data.calendric;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnAbstractObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnList;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.util.json.AbstractExchangeObject;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.data.numeric.DmnNumeric;
import com.zenvolor.dmn.data.numeric.DmnNumericRange;
import com.zenvolor.dmn.data.variable.DmnVariableBoolean;
import com.zenvolor.dmn.data.variable.DmnVariableDateTime;
import com.zenvolor.dmn.data.variable.DmnVariableNumber;
import com.zenvolor.dmn.data.variable.DmnVariableObject;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Formulae;
import com.zenvolor.dmn.run.IllegalDateTimeValueException;
import com.zenvolor.dmn.run.Session;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@JsonTypeName("calendricRange")
public class DmnCalendricRange extends DmnAbstractObject implements DmnCalendric {

    /**
     * Both bounds are kept out of JSON directly; getValue exposes them together under a single
     * "value" property instead.
     */
    @JsonIgnore
    private DmnCalendric lowerBound;

    @JsonIgnore
    private DmnCalendric upperBound;

    /**
     * Leaves both bounds null; hashCode and equals handle null bounds for this case.
     */
    private DmnCalendricRange() {
    }

    private DmnCalendricRange(DmnCalendric lowerBound, DmnCalendric upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * Builds the unbounded range directly, without going through from, so the two infinities are
     * never compared or swapped.
     */
    public static DmnCalendricRange allDates() {
        return new DmnCalendricRange(DmnCalendricInfinity.NEGATIVE_INFINITY, DmnCalendricInfinity.POSITIVE_INFINITY);
    }

    /**
     * Equal bounds collapse to that single value, so the result is not always a range. Otherwise
     * the bounds are stored so that the lower one comes first; when isLessThan is not entirely
     * true, which includes an indefinite answer, the arguments are swapped.
     */
    public static DmnCalendric from(DmnCalendric lowerBound, DmnCalendric upperBound) {
        if (lowerBound.equals(upperBound)) {
            return lowerBound;
        } else if (lowerBound.isLessThan(upperBound).allTrue()) {
            return new DmnCalendricRange(lowerBound, upperBound);
        } else {
            return new DmnCalendricRange(upperBound, lowerBound);
        }
    }

    /**
     * Serialises both bounds as one nested object under the "value" property.
     */
    @JsonProperty("value")
    public Object getValue() {
        return new Bounds(lowerBound, upperBound);
    }

    private static class Bounds extends AbstractExchangeObject {
        private DmnCalendric lowerBound;
        private DmnCalendric upperBound;

        public Bounds(DmnCalendric lowerBound, DmnCalendric upperBound) {
            this.lowerBound = lowerBound;
            this.upperBound = upperBound;
        }
    }

    /**
     * maxDay is the longest month length reachable in the span, which caps the day numbers. For
     * example, a span from the 28th of one month to the 3rd of the next is shorter than maxDay, so
     * it falls through to the wrap-around case.
     */
    @Override
    public DmnNumeric day() {
        DmnNumber maxDay = largestMonthDayBetween(lowerBound, upperBound);
        // An infinite bound means every day of the month can occur.
        if (lowerBound instanceof DmnCalendricInfinity || upperBound instanceof DmnCalendricInfinity) {
            return DmnNumericRange.from(new DmnNumber(1), new DmnNumber(31));
        } else if (lowerBound.dayDiffTo(upperBound).isGreaterThanOrEqualTo(maxDay).allTrue()) {
            return DmnNumericRange.from(new DmnNumber(1), maxDay);
        } else {
            return numericRangeForDays(maxDay);
        }
    }

    private DmnNumeric numericRangeForDays(DmnNumber maxDay) {
        // When the lower day number is larger, the span crosses a month end. For example, 28 to 3
        // with maxDay 31 gives 28..31 together with 1..3.
        if (lowerBound.day().isGreaterThan(upperBound.day()).allTrue()) {
            return new DmnVariableNumber(
                    DmnNumericRange.from(lowerBound.day(), maxDay),
                    DmnNumericRange.from(new DmnNumber(1), upperBound.day())
            );
        } else {
            return DmnNumericRange.from(lowerBound.day(), upperBound.day());
        }
    }

    @Override
    public DmnNumeric month() {
        // An infinite bound or a span of twelve or more months covers every month.
        if (lowerBound instanceof DmnCalendricInfinity || upperBound instanceof DmnCalendricInfinity) {
            return DmnNumericRange.from(new DmnNumber(1), new DmnNumber(12));
        } else if (lowerBound.monthDiffTo(upperBound).isGreaterThanOrEqualTo(new DmnNumber(12)).allTrue()) {
            return DmnNumericRange.from(new DmnNumber(1), new DmnNumber(12));
        } else {
            return numericRangeForMonths();
        }
    }

    private DmnNumeric numericRangeForMonths() {
        // Wrap case across a year end: November to February gives 11..12 together with 1..2.
        if (lowerBound.month().isGreaterThan(upperBound.month()).allTrue()) {
            return new DmnVariableNumber(
                    DmnNumericRange.from(lowerBound.month(), new DmnNumber(12)),
                    DmnNumericRange.from(new DmnNumber(1), upperBound.month())
            );
        } else {
            return DmnNumericRange.from(lowerBound.month(), upperBound.month());
        }
    }

    @Override
    public DmnNumeric year() {
        // No wrap is possible for years, so the result is simply the range between the bound
        // years.
        return DmnNumericRange.from(lowerBound.year(), upperBound.year());
    }

    @Override
    public DmnNumeric weekday() {
        // Weekdays are numbered 1 to 7. Seven or more days, or an infinite bound, covers the whole
        // week.
        if (lowerBound instanceof DmnCalendricInfinity || upperBound instanceof DmnCalendricInfinity) {
            return DmnNumericRange.from(new DmnNumber(1), new DmnNumber(7));
        } else if (lowerBound.dayDiffTo(upperBound).isGreaterThanOrEqualTo(new DmnNumber(7)).allTrue()) {
            return DmnNumericRange.from(new DmnNumber(1), new DmnNumber(7));
        } else {
            return numericRangeForWeekDays();
        }
    }

    private DmnNumeric numericRangeForWeekDays() {
        // A lower weekday greater than the upper one means the span passes day 7 back to day 1.
        // For example, 6 to 2 gives 6..7 together with 1..2.
        if (lowerBound.weekday().isGreaterThan(upperBound.weekday()).allTrue()) {
            return new DmnVariableNumber(
                    DmnNumericRange.from(lowerBound.weekday(), new DmnNumber(7)),
                    DmnNumericRange.from(new DmnNumber(1), upperBound.weekday())
            );
        } else {
            return DmnNumericRange.from(lowerBound.weekday(), upperBound.weekday());
        }
    }

    @Override
    public DmnNumeric hour() {
        // Hours run 0 to 23, so 24 or more hours between the bounds covers all of them.
        if (lowerBound instanceof DmnCalendricInfinity || upperBound instanceof DmnCalendricInfinity) {
            return DmnNumericRange.from(new DmnNumber(0), new DmnNumber(23));
        } else if (lowerBound.hourDiffTo(upperBound).isGreaterThanOrEqualTo(new DmnNumber(24)).allTrue()) {
            return DmnNumericRange.from(DmnNumber.zero(), new DmnNumber(23));
        } else {
            return numericRangeForHours();
        }
    }

    private DmnNumeric numericRangeForHours() {
        // An hour wrap across midnight: 22 to 1 gives 22..23 together with 0..1.
        if (lowerBound.hour().isGreaterThan(upperBound.hour()).allTrue()) {
            return new DmnVariableNumber(
                    DmnNumericRange.from(lowerBound.hour(), new DmnNumber(23)),
                    DmnNumericRange.from(DmnNumber.zero(), upperBound.hour())
            );
        } else {
            return DmnNumericRange.from(lowerBound.hour(), upperBound.hour());
        }
    }

    @Override
    public DmnNumeric minute() {
        // Minutes run 0 to 59; a span of 60 or more minutes covers the whole hour.
        if (lowerBound instanceof DmnCalendricInfinity || upperBound instanceof DmnCalendricInfinity) {
            return DmnNumericRange.from(new DmnNumber(0), new DmnNumber(59));
        } else if (lowerBound.minutesDiffTo(upperBound).isGreaterThanOrEqualTo(new DmnNumber(60)).allTrue()) {
            return DmnNumericRange.from(DmnNumber.zero(), new DmnNumber(59));
        } else {
            return numericRangeForMinutes();
        }
    }

    private DmnNumeric numericRangeForMinutes() {
        // Minute wrap across the hour: 50 to 5 gives 50..59 together with 0..5.
        if (lowerBound.minute().isGreaterThan(upperBound.minute()).allTrue()) {
            return new DmnVariableNumber(
                    DmnNumericRange.from(lowerBound.minute(), new DmnNumber(59)),
                    DmnNumericRange.from(DmnNumber.zero(), upperBound.minute())
            );
        } else {
            return DmnNumericRange.from(lowerBound.minute(), upperBound.minute());
        }
    }

    /**
     * The difference from a range to a later value is itself a range, spanning the differences
     * measured from each bound. The other diff methods below follow the same pattern.
     */
    @Override
    public DmnNumeric dayDiffTo(DmnCalendric later) {
        return DmnNumericRange.from(
                lowerBound.dayDiffTo(later),
                upperBound.dayDiffTo(later)
        );
    }

    /**
     * Both bounds are shifted and passed back through from, so the result is reordered if needed,
     * and collapses to one value if the shifted bounds become equal.
     */
    @Override
    public DmnCalendric dayAdd(DmnNumeric daysToAdd) {
        return from(lowerBound.dayAdd(daysToAdd), upperBound.dayAdd(daysToAdd));
    }

    @Override
    public DmnNumeric monthDiffTo(DmnCalendric later) {
        return DmnNumericRange.from(
                lowerBound.monthDiffTo(later),
                upperBound.monthDiffTo(later)
        );
    }

    @Override
    public DmnCalendric monthAdd(DmnNumeric monthsToAdd) {
        return from(lowerBound.monthAdd(monthsToAdd), upperBound.monthAdd(monthsToAdd));
    }

    @Override
    public DmnNumeric yearDiffTo(DmnCalendric later) {
        return DmnNumericRange.from(
                lowerBound.yearDiffTo(later),
                upperBound.yearDiffTo(later)
        );
    }

    @Override
    public DmnCalendric yearAdd(DmnNumeric yearsToAdd) {
        return from(lowerBound.yearAdd(yearsToAdd), upperBound.yearAdd(yearsToAdd));
    }

    @Override
    public DmnNumeric hourDiffTo(DmnCalendric later) {
        return DmnNumericRange.from(
                 lowerBound.hourDiffTo(later),
                 upperBound.hourDiffTo(later)
        );
    }

    @Override
    public DmnNumeric minutesDiffTo(DmnCalendric later) {
        return DmnNumericRange.from(
                lowerBound.minutesDiffTo(later),
                upperBound.minutesDiffTo(later)
        );
    }

    @Override
    public DmnLogical isEqualTo(DmnCalendric otherObject) {
        // Two ranges are never definitely equal unless they are the same instance. Overlapping
        // ranges give a condensed "false or maybe" value, and disjoint ranges give false. The
        // overlap test is lower <= other upper and upper >= other lower.
        if (otherObject instanceof DmnCalendricRange) {
            if (DmnCalendricRange.this == otherObject) {
                return DmnBoolean.TRUE;
            }
            DmnCalendricRange otherRange = ((DmnCalendricRange) otherObject);
            DmnLogical hasIntersection = lowerBound.isLessThanOrEqualTo(otherRange.upperBound)
                    .and(upperBound.isGreaterThanOrEqualTo(otherRange.lowerBound));
            return new DmnVariableBoolean(DmnBoolean.FALSE, hasIntersection).condense();
        } else if (otherObject instanceof DmnDateTime || otherObject instanceof DmnCalendricInfinity){
            DmnLogical isOtherNumberInRange = lowerBound.isLessThanOrEqualTo(otherObject)
                    .and(upperBound.isGreaterThanOrEqualTo(otherObject));
            return new DmnVariableBoolean(DmnBoolean.FALSE, isOtherNumberInRange).condense();
        } else {
            // Delegate to the other object's comparison
            return otherObject.isEqualTo(this);
        }
    }

    @Override
    public DmnLogical isLessThan(DmnCalendric otherObject) {
        // Combines two comparisons into one variable boolean: this lower bound against the other's
        // upper bound, and this upper bound against the other's lower bound. When both agree, the
        // answer is definite; when they differ, it is indefinite.
        if (otherObject instanceof DmnCalendricRange) {
            if (DmnCalendricRange.this == otherObject) {
                return DmnBoolean.FALSE;
            }
            DmnCalendricRange otherRange = ((DmnCalendricRange) otherObject);
            return new DmnVariableBoolean(lowerBound.isLessThan(otherRange.upperBound), upperBound.isLessThan(otherRange.lowerBound));
        } else if (otherObject instanceof DmnDateTime){
            // Against a single date-time, the result combines the comparisons of each bound with
            // that value.
            return new DmnVariableBoolean(lowerBound.isLessThan(otherObject), upperBound.isLessThan(otherObject));
        } else {
            // Delegate to the other object's comparison
            return otherObject.isGreaterThanOrEqualTo(this);
        }
    }

    @Override
    public DmnLogical isLessThanOrEqualTo(DmnCalendric otherObject) {
        // Built from the strict comparison and isEqualTo, so range overlaps feed through as
        // indefinite answers.
        return isLessThan(otherObject).or(isEqualTo(otherObject));
    }

    @Override
    public DmnLogical isGreaterThan(DmnCalendric otherObject) {
        if (otherObject instanceof DmnCalendricRange) {
            if (DmnCalendricRange.this == otherObject) {
                return DmnBoolean.FALSE;
            }
            DmnCalendricRange otherRange = ((DmnCalendricRange) otherObject);
            // Mirror of isLessThan: this lower bound is compared with the other's upper bound, and
            // this upper bound with the other's lower bound.
            return new DmnVariableBoolean(lowerBound.isGreaterThan(otherRange.upperBound), upperBound.isGreaterThan(otherRange.lowerBound));
        } else if (otherObject instanceof DmnDateTime){
            return new DmnVariableBoolean(lowerBound.isGreaterThan(otherObject), upperBound.isGreaterThan(otherObject));
        } else {
            // Delegate to the other object's comparison
            return otherObject.isLessThanOrEqualTo(this);
        }
    }

    @Override
    public DmnLogical isGreaterThanOrEqualTo(DmnCalendric otherObject) {
        return isGreaterThan(otherObject).or(isEqualTo(otherObject));
    }

    /**
     * Returns the largest last-day-of-month among the months from lower to upper, or 31 at once
     * when the bounds lie in different years. Within one year it walks the month numbers from
     * lower's month to lower's month plus the month difference, all in lower's year. It stops
     * early at the first 31-day month; otherwise it takes the maximum of the collected lengths.
     * For example, April alone gives 30, and February to March returns 31 on reaching March. The
     * casts require definite numbers from the bounds.
     */
    private DmnNumber largestMonthDayBetween(DmnCalendric lower, DmnCalendric upper) {
        if (lower.year().isLessThan(upper.year()).allTrue()) {
            return new DmnNumber(31);
        }
        Set<DmnNumber> candidates = new HashSet<>();
        DmnNumber count = (DmnNumber) lower.month();
        DmnNumber year = (DmnNumber) lower.year();
        DmnNumber diff = (DmnNumber) lower.monthDiffTo(upper);
        DmnNumber end = (DmnNumber) count.add(diff);
        while (count.isLessThanOrEqualTo(end).allTrue()) {
            DmnNumber lastDay = lastDayOfMonth(count.getValue().intValue(), year.getValue().intValue());
            if (lastDay.isEqualTo(new DmnNumber(31)).allTrue()) {
                return new DmnNumber(31);
            }
            candidates.add(lastDay);
            count = (DmnNumber) count.add(new DmnNumber(1));
        }
        DmnList candidateList = new DmnList(candidates);
        return (DmnNumber) Formulae.max(candidateList);
    }

    /**
     * Any month number outside 1 to 12 raises IllegalDateTimeValueException.
     */
    private DmnNumber lastDayOfMonth(int month, int year) {
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return new DmnNumber(31);
            case 2:
                return februaryDaysConsideringLeapYears(year);
            case 4:
            case 6:
            case 9:
            case 11:
                return new DmnNumber(30);
            default:
                throw new IllegalDateTimeValueException(month + " is not a valid month number.");
        }
    }

    /**
     * A year divisible by 4 yields 29 days; every other year yields 28.
     */
    private DmnNumber februaryDaysConsideringLeapYears(int year) {
        if (year % 4 == 0) {
            return new DmnNumber(29);
        }
        return new DmnNumber(28);
    }

    @Override
    public DmnVariableObject asVariableObject() {
        return new DmnVariableDateTime(this);
    }

    @Override
    public DmnObject replaceNullValuesWithNullObjects() {
        // A range holds no null values of its own, so it returns itself unchanged.
        return DmnCalendricRange.this;
    }

    @Override
    public boolean isIndefinite() {
        // A range always stands for more than one possible value.
        return true;
    }

    @Override
    public DmnLogical matches(DmnObject other) {
        // Non-calendar values can never match. Otherwise the result is condensed from FALSE and
        // the containment test, so a contained value matches only possibly.
        if (!(other instanceof DmnCalendric)) {
            return DmnBoolean.FALSE;
        }
        DmnCalendric otherCalendric = (DmnCalendric) other;
        DmnLogical couldMatch = lowerBound.isLessThanOrEqualTo(otherCalendric).and(upperBound.isGreaterThanOrEqualTo(otherCalendric));
        return DmnVariableBoolean.condensedLogical(Arrays.asList(new DmnLogical[]{DmnBoolean.FALSE, couldMatch}));
    }

    @Override
    public DmnLogical isMatchedBy(Expression expr, Session session) {
        // Double dispatch: the expression decides how to match this range.
        return expr.matches(this, session);
    }

    @Override
    public DmnCalendric join(DmnCalendric other) {
        // Wraps this range in a variable date-time so that combining with the other value, and
        // then condensing, produce the merged set of possibilities.
        return new DmnVariableDateTime(DmnCalendricRange.this).combineWith(other).condense();
    }

    @Override
    public boolean includes(DmnCalendric other) {
        // Unlike the comparison methods, this returns a plain boolean. It is true only when the
        // containment tests are entirely true. A point or infinity must lie between the bounds; a
        // range must lie fully inside this one.
        if (other instanceof DmnDateTime || other instanceof DmnCalendricInfinity) {
            return lowerBound.isLessThanOrEqualTo(other).allTrue() && upperBound.isGreaterThanOrEqualTo(other).allTrue();
        } else if (other instanceof DmnCalendricRange) {
            DmnCalendricRange otherRange = (DmnCalendricRange) other;
            return upperBound.isGreaterThanOrEqualTo(otherRange.upperBound).allTrue() &&
                    lowerBound.isLessThanOrEqualTo(otherRange.lowerBound).allTrue();
        } else {
            return false;
        }
    }

    public boolean canUniteWith(DmnCalendric other) {
        // A point can only be united when it is already inside the range.
        if (other instanceof DmnDateTime || other instanceof DmnCalendricInfinity) {
            return lowerBound.isLessThanOrEqualTo(other).allTrue() && upperBound.isGreaterThanOrEqualTo(other).allTrue();
        } else if (other instanceof DmnCalendricRange) {
            DmnCalendricRange otherRange = (DmnCalendricRange) other;
            // Ranges can be united when either of this range's bounds lies in the other range, or
            // when this range contains the other.
            return otherRange.includes(lowerBound) || otherRange.includes(upperBound) || includes(otherRange);
        } else {
            return false;
        }
    }

    /**
     * Callers must check canUniteWith first, because an incompatible value raises
     * IllegalStateException.
     */
    public DmnCalendricRange unitedRange(DmnCalendric other) {
        if (!this.canUniteWith(other)) {
            throw new IllegalStateException();
        }
        if (other instanceof DmnCalendricRange) {
            DmnCalendricRange otherRange = (DmnCalendricRange) other;
            // Keeps the outer bound from each side. Ties, or indefinite comparisons, take the
            // other range's bound.
            DmnCalendric newLowerBound = lowerBound.isLessThan(otherRange.lowerBound).allTrue() ?
                    lowerBound : otherRange.lowerBound;
            DmnCalendric newUpperBound = upperBound.isGreaterThan(otherRange.upperBound).allTrue() ?
                    upperBound : otherRange.upperBound;
            return new DmnCalendricRange(newLowerBound, newUpperBound);
        } else {
            // A uniteable point already lies inside this range, so the range is returned
            // unchanged.
            return DmnCalendricRange.this;
        }
    }

    @Override
    public DmnString asDmnString() {
        // Renders the range as "[lower..upper]" using each bound's own string form.
        StringBuilder valueSb = new StringBuilder();
        valueSb.append("[");
        valueSb.append(lowerBound.asDmnString().getValue());
        valueSb.append("..");
        valueSb.append(upperBound.asDmnString().getValue());
        valueSb.append("]");
        return new DmnString(valueSb.toString());
    }

    @Override
    public int hashCode() {
        // Structural hash over both bounds, consistent with equals below.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((lowerBound == null) ? 0 : lowerBound.hashCode());
        result = prime * result + ((upperBound == null) ? 0 : upperBound.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DmnCalendricRange other = (DmnCalendricRange) obj;
        if (lowerBound == null) {
            if (other.lowerBound != null)
                return false;
        } else if (!lowerBound.equals(other.lowerBound))
            return false;
        if (upperBound == null) {
            if (other.upperBound != null)
                return false;
        } else if (!upperBound.equals(other.upperBound))
            return false;
        return true;
    }
}
