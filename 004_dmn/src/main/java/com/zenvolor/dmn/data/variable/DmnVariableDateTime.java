/*
 * Represents a date-time that may take several values, either points or ranges, and merges them as
 * they are added. combineWith sends single points and infinities through an inclusion check,
 * ranges through a union step, and other variables through element by element; anything else
 * throws IllegalStateException. Calendar accessors, differences, shifts and comparisons run on
 * each candidate. Their results are folded through DmnVariableNumber.condensedNumeric,
 * condensedCalendric or DmnVariableBoolean.condensedLogical.
 */
package com.zenvolor.dmn.data.variable;

import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.calendric.DmnCalendric;
import com.zenvolor.dmn.data.calendric.DmnCalendricInfinity;
import com.zenvolor.dmn.data.calendric.DmnCalendricRange;
import com.zenvolor.dmn.data.calendric.DmnDateTime;
import com.zenvolor.dmn.data.numeric.DmnNumeric;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DmnVariableDateTime extends DmnVariableAbstractObject<DmnCalendric> implements DmnCalendric {

    public DmnVariableDateTime(DmnCalendric... calendrics) {
        super(calendrics);
    }

    public DmnVariableDateTime(Collection<DmnCalendric> calendrics) {
        super(calendrics);
    }

    /**
     * A single result is returned as is. Otherwise the results pass through the constructor's set,
     * which drops equal values, and condense then unwraps the set if one value is left. For
     * example, two results that are equal under equals come back as that one value, and an empty
     * input gives an empty variable.
     */
    static DmnCalendric condensedCalendric(Collection<DmnCalendric> calendrics) {
        if (calendrics.size() == 1) {
            return calendrics.iterator().next();
        }
        return new DmnVariableDateTime(calendrics).condense();
    }
    
    @Override
    public DmnCalendric condense() {
        if (elements.size() == 1) {
            return elements.iterator().next();
        }
        return this;
    }

    /**
     * Returns a new object and never changes this one. The branch is chosen by the concrete type
     * of other.
     */
    @Override
    public DmnVariableDateTime combineWith(DmnCalendric other) {
        if (other instanceof DmnDateTime || other instanceof DmnCalendricInfinity) {
            return withSingleCalendricValue(other);
        }
        else if (other instanceof DmnCalendricRange) {
            return withCalendricRange((DmnCalendricRange)other);
        }
        else if (other instanceof DmnVariableDateTime) {
            return withVariableDateTime((DmnVariableDateTime)other);
        }
        else {
            throw new IllegalStateException();
        }
    }

    /**
     * The point is added only when no existing candidate includes it. For example, a date already
     * covered by a stored range leaves the candidates as they were, now in a new object.
     */
    private DmnVariableDateTime withSingleCalendricValue(DmnCalendric other) {
        if (!(other instanceof DmnDateTime || other instanceof DmnCalendricInfinity)) {
            throw new IllegalStateException();
        }
        Set<DmnCalendric> resultElements = new LinkedHashSet<>(elements);
        boolean isIncluded = false;
        for (DmnCalendric calendric : resultElements) {
            if (calendric.includes(other)) {
                isIncluded = true;
                break;
            }
        }
        if (!isIncluded) {
            resultElements.add(other);
        }
        return new DmnVariableDateTime(resultElements);
    }

    /**
     * Worked case: with candidates [d, r1] and a range r2 that can unite with r1, current becomes
     * their union, and d is kept only if that union does not include it. The pass runs once in
     * insertion order, and each candidate is checked against the range as grown so far.
     */
    private DmnVariableDateTime withCalendricRange(DmnCalendricRange otherRange) {
        Set<DmnCalendric> resultElements = new LinkedHashSet<>();
        DmnCalendricRange current = otherRange;
        // grow the range by every element it can be united with, then drop the elements it now covers
        for (DmnCalendric element : elements) {
            if (current.canUniteWith(element)) {
                current = current.unitedRange(element);
            }
        }
        for (DmnCalendric element : elements) {
            if (!current.includes(element)) {
                resultElements.add(element);
            }
        }
        // The grown range is added after the surviving candidates.
        resultElements.add(current);
        return new DmnVariableDateTime(resultElements);
    }

    /**
     * Folds the other object's candidates in one at a time, so each passes through the same
     * inclusion and union rules. When other is empty, this very object is returned.
     */
    private DmnVariableDateTime withVariableDateTime(DmnVariableDateTime otherVariable) {
        DmnVariableDateTime result = this;
        for (DmnCalendric calendric : otherVariable.elements) {
            result = result.combineWith(calendric);
        }
        return result;
    }

    /**
     * Calls combineWith and then condense, so a merge that leaves one candidate returns that
     * candidate bare.
     */
    @Override
    public DmnCalendric join(DmnCalendric other) {
        return combineWith(other).condense();
    }

    /**
     * True if any candidate includes other; an empty object includes nothing.
     */
    @Override
    public boolean includes(DmnCalendric other) {
        for (DmnCalendric element : elements) {
            if (element.includes(other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each candidate's day goes into a list that DmnVariableNumber.condensedNumeric folds. month,
     * year, weekday, hour and minute below work the same way.
     */
    @Override
    public DmnNumeric day() {
        List<DmnNumeric> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.day());
        }
        return DmnVariableNumber.condensedNumeric(result);
    }

    @Override
    public DmnNumeric month() {
        List<DmnNumeric> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.month());
        }
        return DmnVariableNumber.condensedNumeric(result);
    }

    @Override
    public DmnNumeric year() {
        List<DmnNumeric> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.year());
        }
        return DmnVariableNumber.condensedNumeric(result);
    }

    @Override
    public DmnNumeric weekday() {
        List<DmnNumeric> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.weekday());
        }
        return DmnVariableNumber.condensedNumeric(result);
    }

    @Override
    public DmnNumeric hour() {
        List<DmnNumeric> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.hour());
        }
        return DmnVariableNumber.condensedNumeric(result);
    }

    @Override
    public DmnNumeric minute() {
        List<DmnNumeric> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.minute());
        }
        return DmnVariableNumber.condensedNumeric(result);
    }

    /**
     * Gathers the difference from each candidate to later in the same way; the other DiffTo
     * methods follow this pattern.
     */
    @Override
    public DmnNumeric dayDiffTo(DmnCalendric later) {
        List<DmnNumeric> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.dayDiffTo(later));
        }
        return DmnVariableNumber.condensedNumeric(result);
    }

    /**
     * Shifts every candidate and folds the results with condensedCalendric, so equal results
     * merge. The folding goes through the constructor rather than combineWith, so no inclusion or
     * union step is applied. monthAdd and yearAdd work the same way.
     */
    @Override
    public DmnCalendric dayAdd(DmnNumeric daysToAdd) {
        List<DmnCalendric> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.dayAdd(daysToAdd));
        }
        return condensedCalendric(result);
    }

    @Override
    public DmnNumeric monthDiffTo(DmnCalendric later) {
        List<DmnNumeric> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.monthDiffTo(later));
        }
        return DmnVariableNumber.condensedNumeric(result);
    }

    @Override
    public DmnCalendric monthAdd(DmnNumeric monthsToAdd) {
        List<DmnCalendric> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.monthAdd(monthsToAdd));
        }
        return condensedCalendric(result);
    }

    @Override
    public DmnNumeric yearDiffTo(DmnCalendric later) {
        List<DmnNumeric> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.yearDiffTo(later));
        }
        return DmnVariableNumber.condensedNumeric(result);
    }

    @Override
    public DmnCalendric yearAdd(DmnNumeric yearsToAdd) {
        List<DmnCalendric> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.yearAdd(yearsToAdd));
        }
        return condensedCalendric(result);
    }

    @Override
    public DmnNumeric hourDiffTo(DmnCalendric later) {
        List<DmnNumeric> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.hourDiffTo(later));
        }
        return DmnVariableNumber.condensedNumeric(result);
    }

    @Override
    public DmnNumeric minutesDiffTo(DmnCalendric later) {
        List<DmnNumeric> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.minutesDiffTo(later));
        }
        return DmnVariableNumber.condensedNumeric(result);
    }

    /**
     * Compares each candidate with otherCalendric. One candidate gives its result bare, and
     * several give a DmnVariableBoolean. The ordering comparisons below follow the same scheme.
     */
    @Override
    public DmnLogical isEqualTo(DmnCalendric otherCalendric) {
        List<DmnLogical> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.isEqualTo(otherCalendric));
        }
        return DmnVariableBoolean.condensedLogical(result);
    }

    @Override
    public DmnLogical isLessThan(DmnCalendric otherCalendric) {
        List<DmnLogical> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.isLessThan(otherCalendric));
        }
        return DmnVariableBoolean.condensedLogical(result);
    }

    @Override
    public DmnLogical isLessThanOrEqualTo(DmnCalendric otherCalendric) {
        List<DmnLogical> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.isLessThanOrEqualTo(otherCalendric));
        }
        return DmnVariableBoolean.condensedLogical(result);
    }

    @Override
    public DmnLogical isGreaterThan(DmnCalendric otherCalendric) {
        List<DmnLogical> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.isGreaterThan(otherCalendric));
        }
        return DmnVariableBoolean.condensedLogical(result);
    }

    @Override
    public DmnLogical isGreaterThanOrEqualTo(DmnCalendric otherCalendric) {
        List<DmnLogical> result = new ArrayList<>();
        for(DmnCalendric calendric : elements) {
            result.add(calendric.isGreaterThanOrEqualTo(otherCalendric));
        }
        return DmnVariableBoolean.condensedLogical(result);
    }
}
