/*
 * Builds Range objects: ranges with fixed openness from two values, the full Double line, copies
 * of existing ranges, and ranges read from DMN interval expressions of number or date type.
 */
package com.zenvolor.dmn.datatypes;

import com.zenvolor.dmn.expr.DmnIntervalExpression;
import com.zenvolor.dmn.expr.DmnSimpleLiteralExpression;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.utils.BaseLocalUtil;

import org.joda.time.ReadablePartial;

public class RangeFactory {

    /**
     * Both ends are infinite, so RangeBound makes them open in any case.
     */
    public static Range<Double> getDoubleInfinityRange(){
        return new Range<Double>(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, true, true);
    }

    public static <T extends Comparable<T>> Range<T> getOpenRange(T left, T right){
        return new Range<T>(left, right, true, true);
    }

    public static <T extends Comparable<T>> Range<T> getClosedRange(T left, T right){
        return new Range<T>(left, right, false, false);
    }

    /**
     * Left open means (left, right]; getRightOpenRange gives [left, right).
     */
    public static <T extends Comparable<T>> Range<T> getLeftOpenRange(T left, T right){
        return new Range<T>(left, right, true, false);
    }

    public static <T extends Comparable<T>> Range<T> getRightOpenRange(T left, T right){
        return new Range<T>(left, right, false, true);
    }

    /**
     * Rebuilds through the value constructor, so the Double check runs again and the copy shares
     * the bound value objects with the original while holding new bounds.
     */
    public static <T extends Comparable<T>> Range<T> copyOf(Range<T> range){
        return new Range<T>(
                range.getLeftBound().getValue(),
                range.getRightBound().getValue(),
                range.getLeftBound().isOpen(),
                range.getRightBound().isOpen()
        );
    }

    public static Range getRange(DmnIntervalExpression intervalExpression) {
        boolean openStart = intervalExpression.isOpenStart();
        boolean openEnd = intervalExpression.isOpenEnd();

        DmnSimpleLiteralExpression startExpression = intervalExpression.getStart();
        DmnSimpleLiteralExpression endExpression = intervalExpression.getEnd();

        Object startObject = startExpression.getValue();
        Object endObject = endExpression.getValue();

        LiteralDataType startType = startExpression.getDataType();
        LiteralDataType endType = endExpression.getDataType();

        // Start and end must have the same literal type and the same Java class, and both values
        // must be non-null for getClass to succeed.
        if (!startType.equals(endType) || !startObject.getClass().equals(endObject.getClass())) {
            throw new IllegalArgumentException("IntervalExpression has different datatypes for start and end.");
        }

        // A NUMBER interval with Double ends maps directly, so start 1.0 and end 10.0 with
        // openStart true give (1.0, 10.0].
        if (startObject instanceof Double && startType.equals(LiteralDataType.NUMBER)) {
            Double startNumber = (Double) startObject;
            Double endNumber = (Double) endObject;
            return new Range<>(startNumber, endNumber, openStart, openEnd);
        }
        if (startObject instanceof String && startType.equals(LiteralDataType.DATE)) {
            // DATE ends arrive as strings and are converted with BaseLocalUtil into
            // ReadablePartial values before the range is built.
            ReadablePartial startTemporal = BaseLocalUtil.getBaseLocalFromString(startObject.toString());
            ReadablePartial endTemporal = BaseLocalUtil.getBaseLocalFromString(endObject.toString());
            return new Range<>(startTemporal, endTemporal, openStart, openEnd);
        }
        // Any other type, or a value of an unexpected class, ends here.
        throw new IllegalArgumentException("Interval has unsupported datatype: " + startType.toString());
    }


}
