/*
 * Implements DMN built-in functions for dates, numbers, strings, lists and logic as static
 * methods, mostly delegating to the DmnObject value types. Three runtime marker annotations flag
 * functions that accept partial evaluation, null arguments, or arguments containing null. At class
 * initialisation, reflection gathers the names of annotated public methods into lists, and the
 * canFunctionHandle queries look names up there. List helpers and digit validation throw
 * IllegalArgumentException on bad input, which invokeWithNullFallBack turns into a DmnNull when a
 * caller wraps the call in it.
 */
package com.zenvolor.dmn.run;

import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnCollection;
import com.zenvolor.dmn.data.basic.DmnList;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.dmn.data.calendric.DmnCalendric;
import com.zenvolor.dmn.data.calendric.DmnDate;
import com.zenvolor.dmn.data.calendric.DmnDateTime;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.data.numeric.DmnNumeric;
import com.zenvolor.dmn.data.numeric.DmnNumericRange;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Formulae {

    /**
     * Scans only public methods, so an annotation on a private helper is never registered. Only
     * names are recorded, so one annotated overload flags every overload with that name.
     */
    private static List<String> findMethodsWithAnnotation(Class<? extends Annotation> annotationClazz) {
        List<String> result = new ArrayList<>();
        for (Method method : Formulae.class.getMethods()) {
            if (method.getAnnotation(annotationClazz) != null) {
                result.add(method.getName());
            }
        }
        return result;
    }

    /**
     * Computed once when the class initialises; later changes to annotations on methods have no
     * effect until the class is loaded again.
     */
    private static List<String> partialEvalFunctions = findMethodsWithAnnotation(SupportsPartialEval.class);
    private static List<String> functionsHandlingNullArgs = findMethodsWithAnnotation(HandlesNullArgs.class);
    private static List<String> functionsHandlingArgsContainingNull = findMethodsWithAnnotation(HandlesArgsContainingNull.class);

    /**
     * The id must match the Java method name exactly, including case, e.g. "roundDown", because
     * lookup is a plain List.contains on names.
     */
    public static boolean canFunctionHandlePartialEval(String functionId) {
        return partialEvalFunctions.contains(functionId);
    }

    public static boolean canFunctionHandleNullArgs(String functionId) {
        return functionsHandlingNullArgs.contains(functionId);
    }

    public static boolean canFunctionHandleArgsContainingNull(String functionId) {
        return functionsHandlingArgsContainingNull.contains(functionId);
    }

    /**
     * RUNTIME retention is required: with any other policy getAnnotation would return null and the
     * lookup lists would stay empty.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(value = {ElementType.METHOD})
    @interface SupportsPartialEval {

    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(value = {ElementType.METHOD})
    @interface HandlesNullArgs {

    }


    @Retention(RetentionPolicy.RUNTIME)
    @Target(value = {ElementType.METHOD})
    @interface HandlesArgsContainingNull {

    }

    /**
     * Only IllegalArgumentException and IllegalStateException map to DmnNull; subclasses count
     * too, such as NumberFormatException from number() and Joda's invalid-field exception from
     * date(). NullPointerException, StringIndexOutOfBoundsException and NoSuchElementException
     * still propagate.
     */
    public static DmnObject invokeWithNullFallBack(Supplier<DmnObject> lambda) {
        try {
            return lambda.get();
        } catch (IllegalArgumentException | IllegalStateException e) {
            return new DmnNull();
        }
    }

    /**
     * An empty iterable yields true, because the loop never finds a non-numeric element.
     */
    public static boolean containsNumericsOnly(Iterable<DmnObject> objects) {
        for (DmnObject obj : objects) {
            if (!(obj instanceof DmnNumeric)) {
                return false;
            }
        }
        return true;
    }

    @SupportsPartialEval
    public static DmnNumeric day(DmnCalendric calendric) {
        return calendric.day();
    }

    @SupportsPartialEval
    public static DmnNumeric month(DmnCalendric calendric) {
        return calendric.month();
    }

    @SupportsPartialEval
    public static DmnNumeric year(DmnCalendric calendric) {
        return calendric.year();
    }

    @SupportsPartialEval
    public static DmnNumeric weekday(DmnCalendric calendric) {
        return calendric.weekday();
    }

    @SupportsPartialEval
    public static DmnNumeric hour(DmnCalendric calendric) {
        return calendric.hour();
    }

    @SupportsPartialEval
    public static DmnNumeric minute(DmnCalendric calendric) {
        return calendric.minute();
    }

    /**
     * Reads the system clock in the JVM default zone on each call, so two evaluations can disagree
     * across midnight.
     */
    @SupportsPartialEval
    public static DmnDate today() {
        return new DmnDate(DateTime.now());
    }

    @SupportsPartialEval
    public static DmnDateTime now() {
        return new DmnDateTime(DateTime.now());
    }

    /**
     * The earlier argument's dayDiffTo does the work, so swapping the arguments changes the result
     * rather than the function.
     */
    @SupportsPartialEval
    public static DmnNumeric dayDiff(DmnCalendric earlier, DmnCalendric later) {
        return earlier.dayDiffTo(later);
    }

    @SupportsPartialEval
    public static DmnCalendric dayAdd(DmnCalendric calendric, DmnNumeric daysToAdd) {
        return calendric.dayAdd(daysToAdd);
    }

    @SupportsPartialEval
    public static DmnNumeric monthDiff(DmnCalendric earlier, DmnCalendric later) {
        return earlier.monthDiffTo(later);
    }

    @SupportsPartialEval
    public static DmnCalendric monthAdd(DmnCalendric calendric, DmnNumeric monthsToAdd) {
        return calendric.monthAdd(monthsToAdd);
    }

    @SupportsPartialEval
    public static DmnNumeric yearDiff(DmnCalendric earlier, DmnCalendric later) {
        return earlier.yearDiffTo(later);
    }

    @SupportsPartialEval
    public static DmnCalendric yearAdd(DmnCalendric calendric, DmnNumeric yearsToAdd) {
        return calendric.yearAdd(yearsToAdd);
    }

    @SupportsPartialEval
    public static DmnNumeric hourDiff(DmnCalendric earlier, DmnCalendric later) {
        return earlier.hourDiffTo(later);
    }

    @SupportsPartialEval
    public static DmnNumeric minutesDiff(DmnCalendric earlier, DmnCalendric later) {
        return earlier.minutesDiffTo(later);
    }

    /**
     * Reorders the DMN day, month, year arguments into Joda's year, month, day order and fixes the
     * time at 00:00 in the default zone. intValue truncates, so a day of 15.9 becomes 15. An
     * impossible date such as month 13 makes Joda throw an IllegalArgumentException subclass.
     */
    public static DmnDate date(DmnNumber day, DmnNumber month, DmnNumber year) {
        return new DmnDate(new DateTime(
                year.getValue().intValue(),
                month.getValue().intValue(),
                day.getValue().intValue(),
                0, 0));
    }

    /**
     * Uses the JVM default zone, so identical arguments can denote different instants on machines
     * with different zone settings.
     */
    public static DmnDateTime dateTime(DmnNumber day, DmnNumber month, DmnNumber year, DmnNumber hour, DmnNumber minute, DmnNumber second) {
        return dateTime(day, month, year, hour, minute, second, DateTimeZone.getDefault());
    }

    /**
     * The offset is truncated to whole hours, so 5.5 becomes +5. Joda rejects offsets outside
     * -23..23 with an IllegalArgumentException.
     */
    public static DmnDateTime dateTime(DmnNumber day, DmnNumber month, DmnNumber year, DmnNumber hour, DmnNumber minute, DmnNumber second, DmnNumber hourOffset) {
        DateTimeZone timeZone = DateTimeZone.forOffsetHours(hourOffset.getValue().intValue());
        return dateTime(day, month, year, hour, minute, second, timeZone);
    }

    private static DmnDateTime dateTime(DmnNumber day, DmnNumber month, DmnNumber year, DmnNumber hours, DmnNumber minutes, DmnNumber seconds, DateTimeZone timeZone) {
        return new DmnDateTime(new DateTime(year.getValue().intValue(),
                month.getValue().intValue(), day.getValue().intValue(),
                hours.getValue().intValue(), minutes.getValue().intValue(), seconds.getValue().intValue(), timeZone));
    }

    @SupportsPartialEval
    public static DmnNumeric abs(DmnNumeric number) {
        return number.abs();
    }

    /**
     * Counts every element, null entries included, which is why it is marked as handling arguments
     * containing null.
     */
    @SupportsPartialEval
    @HandlesArgsContainingNull
    public static DmnNumber count(DmnList numbers) {
        return new DmnNumber(numbers.size());
    }

    /**
     * Requires a concrete DmnNumber; any other DmnNumeric, such as a range, is rejected. The
     * exception type lets invokeWithNullFallBack turn the rejection into DmnNull.
     */
    private static void validateDigitsParameter(String methodName, DmnNumeric digits) {
        if (!(digits instanceof DmnNumber)) {
            throw new IllegalArgumentException("Cannot compute '" + methodName + "', because the 'digits' parameter is still ambiguous / not yet clearly defined.");
        }
    }

    @SupportsPartialEval
    public static DmnNumeric round(DmnNumeric number, DmnNumeric digits) {
        validateDigitsParameter("round", digits);
        return number.round((DmnNumber) digits);
    }

    @SupportsPartialEval
    public static DmnNumeric roundDown(DmnNumeric number, DmnNumeric digits) {
        validateDigitsParameter("roundDown", digits);
        return number.roundDown((DmnNumber) digits);
    }

    @SupportsPartialEval
    public static DmnNumeric roundUp(DmnNumeric number, DmnNumeric digits) {
        validateDigitsParameter("roundUp", digits);
        return number.roundUp((DmnNumber) digits);
    }

    @SupportsPartialEval

    public static DmnNumeric ceiling(DmnNumeric number) {
        return number.ceiling();
    }

    @SupportsPartialEval
    public static DmnNumeric floor(DmnNumeric number) {
        return number.floor();
    }

    @SupportsPartialEval
    public static DmnNumeric integer(DmnNumeric numeric) {
        return numeric.integer();
    }

    @SupportsPartialEval
    public static DmnNumeric modulo(DmnNumeric dividend, DmnNumeric divisor) {
        return dividend.modulo(divisor);
    }

    @SupportsPartialEval
    public static DmnNumeric power(DmnNumeric number1, DmnNumeric number2) {
        return number1.power(number2);
    }

    @SupportsPartialEval
    public static DmnNumeric percent(DmnNumeric numeric) {
        return numeric.percent();
    }

    /**
     * An empty list or a non-numeric element throws inside asNumericList. Otherwise the list is
     * folded by multiplication from 1, e.g. [2,3,4] gives 1*2*3*4 = 24.
     */
    @SupportsPartialEval
    public static DmnNumeric product(DmnList values) {
        if (values.isAny()) {  // Any input array maps to any output number
            return DmnNumericRange.allNumbers();
        }
        DmnNumeric result = new DmnNumber(1);
        List<DmnNumeric> numbers = asNumericList(values, "product");
        for (DmnNumeric factor : numbers) {
            result = result.multiply(factor);
        }
        return result;
    }

    /**
     * Folds by addition from 0.0, e.g. [1, 2.5] gives 0.0+1+2.5 = 3.5. An empty list throws rather
     * than returning zero.
     */
    @SupportsPartialEval
    public static DmnNumeric sum(DmnList values) {
        if (values.isAny()) {  // Any input array maps to any output number
            return DmnNumericRange.allNumbers();
        }
        List<DmnNumeric> numbers = asNumericList(values, "sum");
        DmnNumeric result = new DmnNumber(0.0);
        for (DmnNumeric value : numbers) {
            result = result.add(value);
        }
        return result;
    }

    /**
     * Joins without a separator, e.g. ["ab","cd"] gives "abcd". An empty list or a non-string
     * element throws through asStringList.
     */
    public static DmnString concat(DmnList values) {
        List<DmnString> strings = asStringList(values, "concat");
        StringBuilder sb = new StringBuilder();
        for (DmnString string : strings) {
            sb.append(string.getValue());
        }
        return new DmnString(sb.toString());
    }

    /**
     * containsNull is checked first so getValue is never matched when it has no text. The regex
     * must match the whole value, so "" is false and letters outside ASCII, such as "é", are
     * false.
     */
    public static DmnBoolean isAlpha(DmnString string) {
        return new DmnBoolean(!string.containsNull() && string.getValue().matches("[a-zA-Z]+"));
    }

    public static DmnBoolean isAlphanumeric(DmnString string) {
        return new DmnBoolean(!string.containsNull() && string.getValue().matches("[a-zA-Z0-9]+"));
    }

    public static DmnBoolean isNumeric(DmnString string) {
        return new DmnBoolean(!string.containsNull() && string.getValue().matches("[0-9]+"));
    }

    /**
     * Only the space character counts, so a tab or an empty string yields false.
     */
    public static DmnBoolean isSpaces(DmnString string) {
        return new DmnBoolean(!string.containsNull() && string.getValue().matches(" +"));
    }

    /**
     * A string holding null reports length 0 instead of failing.
     */
    public static DmnNumber len(DmnString string) {
        if (string.containsNull()) {
            return new DmnNumber(0);
        }
        return new DmnNumber(string.getValue().length());
    }

    /**
     * Guards only a null reference, not a DmnString whose value is null. toLowerCase uses the JVM
     * default locale.
     */
    public static DmnString lower(DmnString string) {
        if (string == null) {
            return new DmnString("");
        }
        return new DmnString(string.getValue().toLowerCase());
    }

    public static DmnString upper(DmnString string) {
        if (string == null) {
            return new DmnString("");
        }
        return new DmnString(string.getValue().toUpperCase());
    }

    /**
     * Strips leading and trailing whitespace, then collapses runs of spaces, e.g. "  a   b "
     * becomes "a b". Tabs inside the text are left as they are.
     */
    public static DmnString trim(DmnString string) {
        return new DmnString(string.getValue()
                .trim()
                .replaceAll(" +", " "));
    }

    /**
     * Double.valueOf accepts forms such as "1e3", "NaN" and text with surrounding whitespace.
     * Unparsable text throws NumberFormatException, an IllegalArgumentException.
     */
    public static DmnNumber number(DmnString number) {
        return new DmnNumber(Double.valueOf(number.getValue()).doubleValue());
    }

    /**
     * Falls back to defaultValue both for a null reference and for unparsable text, e.g. ("abc",
     * 0) gives 0.
     */
    public static DmnNumber number(DmnString number, DmnNumber defaultValue) {
        if (number == null) {
            return defaultValue;
        }
        try {
            return new DmnNumber(Double.valueOf(number.getValue()).doubleValue());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static DmnBoolean startsWith(DmnString aString, DmnString substring) {
        return new DmnBoolean(aString.startsWith(substring));
    }

    public static DmnBoolean endsWith(DmnString aString, DmnString substring) {
        return new DmnBoolean(aString.endsWith(substring));
    }

    public static DmnBoolean contains(DmnString aString, DmnString substring) {
        return new DmnBoolean(aString.contains(substring));
    }

    @HandlesArgsContainingNull
    public static DmnBoolean containsAll(DmnList containerList, DmnList elementsToTest) {
        return new DmnBoolean(containerList.containsAll(elementsToTest));
    }

    /**
     * Uses set semantics, so order and duplicates are ignored and the result depends on DmnObject
     * hashing and equality. Inputs [a,a,b] against [a,b,c] give true; empty inputObjects always
     * give true.
     */
    @HandlesArgsContainingNull
    public static DmnBoolean containsOnly(DmnList inputObjects, DmnList elementsToTest) {
        HashSet<DmnObject> elementsToTestSet = new HashSet<>(elementsToTest.asList());
        HashSet<DmnObject> inputObjectsSet = new HashSet<>(inputObjects.asList());
        return new DmnBoolean(elementsToTestSet.containsAll(inputObjectsSet));
    }

    /**
     * Stops at the first shared element. An empty elementsToTest yields TRUE.
     */
    @HandlesArgsContainingNull
    public static DmnBoolean notContainsAny(DmnList elementsToTest, DmnList containerList) {
        for (DmnObject obj : elementsToTest) {
            if (containerList.contains(obj)) {
                return DmnBoolean.FALSE;
            }
        }
        return DmnBoolean.TRUE;
    }

    /**
     * Same check as containsAll with the argument order reversed: the candidate elements come
     * first.
     */
    @HandlesArgsContainingNull
    public static DmnBoolean areElementsOf(DmnList elementsToTest, DmnList containerList) {
        return containsAll(containerList, elementsToTest);
    }

    /**
     * Plain alias of areElementsOf, kept separate so it is registered under its own name.
     */
    @HandlesArgsContainingNull
    public static DmnBoolean elementOf(DmnList elementsToTest, DmnList containerList) {
        return areElementsOf(elementsToTest, containerList);
    }


    /**
     * start is zero-based and end is clamped to the string length, e.g. ("abcdef", 2, 10) gives
     * "cdef". A start beyond the string, a negative start or a negative length makes substring
     * throw StringIndexOutOfBoundsException, which the null fallback does not catch.
     */
    public static DmnString mid(DmnString dmnString, DmnNumber start, DmnNumber length) {
        String string = dmnString.getValue();
        int s = start.getValue().intValue();
        int end = s + length.getValue().intValue();
        if (end > string.length()) {
            end = string.length();
        }
        return new DmnString(string.substring(s, end));
    }

    public static DmnString left(DmnString dmnString, DmnNumber length) {
        return mid(dmnString, new DmnNumber(0), length);
    }

    /**
     * The length is clamped to the string length, so ("ab", 5) gives "ab", while ("abcdef", 4)
     * takes the start 6-4=2 and gives "cdef". A negative length pushes the start past the end and
     * substring throws.
     */
    public static DmnString right(DmnString dmnString, DmnNumber length) {
        String string = dmnString.getValue();
        int intLength = length.getValue().intValue();
        if (intLength > string.length()) {
            intLength = string.length();
        }
        int start = string.length() - intLength;
        return new DmnString(string.substring(start, string.length()));
    }

    /**
     * US symbols fix "." as the decimal separator whatever the default locale is, e.g. (1234.5,
     * "#,##0.00") gives "1,234.50". An invalid pattern throws IllegalArgumentException.
     */
    public static DmnString text(DmnNumber number, DmnString format) {
        double numberValue = number.getValue().doubleValue();
        String string = new DecimalFormat(format.getValue(), new DecimalFormatSymbols(Locale.US)).format(numberValue);
        return new DmnString(string);
    }

    /**
     * The search text is compiled as a regular expression, so "." matches any character. Matches
     * do not overlap: "aa" in "aaaa" counts 2. An empty pattern matches at every position: "" in
     * "abc" counts 4.
     */
    public static DmnNumber textOccurrences(DmnString dmnTextToFind, DmnString dmnTextToSearchIn) {
        String textToFind = dmnTextToFind.getValue();
        String textToSearchIn = dmnTextToSearchIn.getValue();
        Pattern pattern = Pattern.compile(textToFind);
        Matcher matcher = pattern.matcher(textToSearchIn);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return new DmnNumber(count);
    }

    /**
     * Shared precondition of the numeric and string list helpers. asLogicalList does not call it,
     * so the logical functions accept empty lists.
     */
    private static void verifyValidityOfListArgument(Iterable<DmnObject> dmnObjects) {
        if (dmnObjects == null || !dmnObjects.iterator().hasNext()) {
            throw new IllegalArgumentException("Given list is null or contains no values");
        }
    }

    /**
     * All or nothing: the first non-logical element aborts the whole conversion. An empty list
     * returns an empty result.
     */
    private static List<DmnLogical> asLogicalList(Iterable<DmnObject> dmnObjects, String functionName) {
        List<DmnLogical> result = new ArrayList<>();
        for (DmnObject obj : dmnObjects) {
            if (obj instanceof DmnLogical) {
                result.add((DmnLogical) obj);
            } else {
                // Provokes a null-fallback if the list isn't convertible
                throw new IllegalArgumentException("Cannot compute " + functionName + " for given list. Encountered non-logical value in list.");
            }
        }
        return result;
    }

    /**
     * Rejects a null or empty list first, so callers can rely on at least one element. The first
     * non-numeric element then aborts the conversion.
     */
    private static List<DmnNumeric> asNumericList(Iterable<DmnObject> dmnObjects, String functionName) {
        verifyValidityOfListArgument(dmnObjects);
        List<DmnNumeric> result = new ArrayList<>();
        for (DmnObject obj : dmnObjects) {
            if (obj instanceof DmnNumeric) {
                result.add((DmnNumeric) obj);
            } else {
                // Provokes a null-fallback if the list isn't convertible
                throw new IllegalArgumentException("Cannot compute " + functionName + " for given list. Encountered non-numeric value in list.");
            }
        }
        return result;
    }

    /**
     * Stricter than asNumericList: only DmnNumber passes, so ranges and other DmnNumeric values
     * are rejected. The sort and hashing in median and mode need this.
     */
    private static List<DmnNumber> asNumberList(Iterable<DmnObject> dmnObjects, String functionName) {
        verifyValidityOfListArgument(dmnObjects);
        List<DmnNumber> result = new ArrayList<>();
        for (DmnObject obj : dmnObjects) {
            if (obj instanceof DmnNumber) {
                result.add((DmnNumber) obj);
            } else {
                // Provokes a null-fallback if the list isn't convertible
                throw new IllegalArgumentException("Cannot compute " + functionName + " for given list. Encountered non-numeric value in list.");
            }
        }
        return result;
    }

    private static List<DmnString> asStringList(Iterable<DmnObject> dmnObjects, String functionName) {
        verifyValidityOfListArgument(dmnObjects);
        List<DmnString> result = new ArrayList<>();
        for (DmnObject obj : dmnObjects) {
            if (obj instanceof DmnString) {
                result.add((DmnString) obj);
            } else {
                // Provokes a null-fallback if the list isn't convertible
                throw new IllegalArgumentException("Cannot compute " + functionName + " for given list. Encountered non-string value in list.");
            }
        }
        return result;
    }

    /**
     * Checks for an empty list before dividing so there is no division by zero, e.g. [2,4,9] gives
     * 15/3 = 5. The divisor counts every element of the list.
     */
    @SupportsPartialEval
    public static DmnNumeric avg(DmnList values) {
        verifyValidityOfListArgument(values);
        DmnNumber size = new DmnNumber(values.size());
        return sum(values).divideBy(size);
    }

    /**
     * asNumericList guarantees at least one element, so the first iterator.next() cannot fail. The
     * rest is folded pairwise through DmnNumeric.max.
     */
    @SupportsPartialEval
    public static DmnNumeric max(DmnCollection<?> list) {
        List<DmnNumeric> values = asNumericList(list, "max");
        Iterator<DmnNumeric> iterator = values.iterator();
        DmnNumeric result = iterator.next();
        while (iterator.hasNext()) {
            result = result.max(iterator.next());
        }
        return result;
    }

    @SupportsPartialEval
    public static DmnNumeric min(DmnCollection<?> list) {
        List<DmnNumeric> values = asNumericList(list, "min");
        Iterator<DmnNumeric> iterator = values.iterator();
        DmnNumeric result = iterator.next();
        while (iterator.hasNext()) {
            result = result.min(iterator.next());
        }
        return result;
    }

    /**
     * Tests the lowest bit; used for list sizes, which are never negative.
     */
    private static boolean isOdd(int number) {
        return ((number & 1) == 1);
    }

    /**
     * Sorts the list returned by asNumberList using DmnNumber ordering. Odd size: [3,1,2] sorts to
     * [1,2,3] and index 1 gives 2. Even size: [4,1,3,2] sorts to [1,2,3,4], and index 2 averages 2
     * and 3 to 2.5.
     */
    public static DmnNumeric median(DmnList list) {
        List<DmnNumber> values = asNumberList(list, "median");
        if (values.size() == 1) {
            return values.get(0);
        }
        Collections.sort(values);
        if (isOdd(values.size())) {
            return values.get(values.size() / 2);
        } else {
            int index = values.size() / 2;
            DmnNumber lowerMedian = values.get(index - 1);
            DmnNumber upperMedian = values.get(index);
            return lowerMedian.addNumber(upperMedian).divideBy(new DmnNumber(2));
        }
    }

    /**
     * top starts at -1, so the first element always becomes the candidate. The strict > gives a
     * tie to the value that reached the count first. For [1,2,2,1], 2 reaches 2 before 1 does, so
     * the result is 2. get(0) is safe because asNumberList rejects empty lists.
     */
    public static DmnNumber mode(DmnList list) {
        List<DmnNumber> values = asNumberList(list, "mode");
        HashMap<DmnNumber, Integer> occurrences = new HashMap<>();
        Integer top = -1;
        DmnNumber returnValue = values.get(0);
        for (DmnNumber value : values) {
            Integer count = occurrences.get(value);
            int currentCount = count == null ? 1 : count + 1;
            occurrences.put(value, currentCount);
            if (currentCount > top) {
                top = currentCount;
                returnValue = value;
            }
        }
        return returnValue;
    }

    @SupportsPartialEval
    public static DmnLogical not(DmnLogical logical) {
        return logical.not();
    }

    /**
     * Folds with and from TRUE, so an empty list yields TRUE.
     */
    public static DmnLogical allTrue(DmnList list) {
        List<DmnLogical> values = asLogicalList(list, "allTrue");
        DmnLogical result = DmnBoolean.TRUE;
        for (DmnLogical value : values) {
            result = result.and(value);
        }
        return result;
    }

    /**
     * Folds the negated values with and from TRUE, so an empty list yields TRUE as well.
     */
    public static DmnLogical allFalse(DmnList list) {
        List<DmnLogical> values = asLogicalList(list, "allFalse");
        DmnLogical result = DmnBoolean.TRUE;
        for (DmnLogical value : values) {
            result = result.and(value.not());
        }
        return result;
    }

    /**
     * Folds with or from FALSE, so an empty list yields FALSE.
     */
    public static DmnLogical anyTrue(DmnList list) {
        List<DmnLogical> values = asLogicalList(list, "anyTrue");
        DmnLogical result = DmnBoolean.FALSE;
        for (DmnLogical value : values) {
            result = result.or(value);
        }
        return result;
    }


    /**
     * A null list is returned as it is instead of failing. The element may be null, which is why
     * the function is flagged for null arguments.
     */
    @HandlesNullArgs
    @HandlesArgsContainingNull
    public static DmnList append(DmnList list, DmnObject element) {
        if (list.isNull()) {
            return list;
        }
        return list.with(element);
    }


    /**
     * No null-list guard here, unlike append; the work is left to DmnList.withAll.
     */
    @HandlesArgsContainingNull
    public static DmnList appendAll(DmnList listA, DmnList listB) {
        return listA.withAll(listB);
    }


    /**
     * A null list is returned as it is, and the element to remove may be null.
     */
    @HandlesNullArgs
    @HandlesArgsContainingNull
    public static DmnList remove(DmnList list, DmnObject element) {
        if (list.isNull()) {
            return list;
        }
        return list.without(element);
    }


    @HandlesArgsContainingNull
    public static DmnList removeAll(DmnList listA, DmnList listB) {
        return listA.withoutAll(listB);
    }

}
