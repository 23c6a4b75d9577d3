/*
 * Represents an interval of comparable values as two RangeBound objects and tests whether it holds
 * a point, another range, or nothing at all. Containment compares bound values, and openness
 * decides ties at equal values. toString joins the two bounds, giving for example "[1.0, 5.0)".
 */
package com.zenvolor.dmn.datatypes;

public class Range<T extends Comparable>{

    private RangeBound<T> leftBound;
    private RangeBound<T> rightBound;

    public RangeBound<T> getRightBound() {
        return rightBound;
    }

    public void setRightBound(RangeBound<T> rightBound) {
        this.rightBound = rightBound;
    }

    public RangeBound<T> getLeftBound() {
        return leftBound;
    }

    public void setLeftBound(RangeBound<T> leftBound) {
        this.leftBound = leftBound;
    }

    public Range(T left, T right, boolean isLeftOpen, boolean isRightOpen){
        // Numbers must be Double, so an Integer 5 throws here; this keeps numeric bounds
        // comparable with one another.
        if ((left instanceof Number && !(left instanceof Double)) || (right instanceof Number && !(right instanceof Double))){
            throw new IllegalArgumentException("number should always be of type Double!");
        }
        // RangeBound forces infinite Double values open, whatever flag is passed.
        this.leftBound = new RangeBound<T>(left, RangeBound.Side.LEFT, isLeftOpen);
        this.rightBound = new RangeBound<T>(right, RangeBound.Side.RIGHT, isRightOpen);
    }

    /**
     * Uses the bounds as given, without the Double check or any side check.
     */
    public Range(RangeBound<T> leftBound, RangeBound<T> rightBound){
        this.leftBound = leftBound;
        this.rightBound = rightBound;
    }

    /**
     * For [1.0, 5.0), the value 1.0 passes because the closed left allows equality, while 5.0
     * fails against the open right.
     */
    public boolean contains(T value){
        boolean containsLeft;
        if (getLeftBound().isOpen()){
            containsLeft = getLeftBound().getValue().compareTo(value) < 0;
        }else{
            containsLeft = getLeftBound().getValue().compareTo(value) <= 0;
        }

        boolean containsRight;
        if (getRightBound().isOpen()){
            containsRight = getRightBound().getValue().compareTo(value) > 0;
        }else{
            containsRight = getRightBound().getValue().compareTo(value) >= 0;
        }
        return containsLeft && containsRight;
    }

    public boolean contains(Range<T> other){
        return containsLeftBoundOf(other) && containsRightBoundOf(other);
    }

    /**
     * Only an open bound facing a closed one at the same value fails: (1 does not hold [1, while
     * [1 holds both (1 and [1.
     */
    public boolean containsLeftBoundOf(Range<T> other){
        RangeBound<T> thisLeftBound = getLeftBound();
        RangeBound<T> otherLeftBound = other.getLeftBound();
        if (thisLeftBound.isOpen() && !otherLeftBound.isOpen()){
            return getLeftBound().getValue().compareTo(other.getLeftBound().getValue()) < 0;
        }else{
            return thisLeftBound.getValue().compareTo(otherLeftBound.getValue()) <= 0;
        }
    }

     /**
      * Mirrors the left case: 5) does not hold 5], but 5] holds 5).
      */
     public boolean containsRightBoundOf(Range<T> other){
        RangeBound<T> thisRightBound = getRightBound();
        RangeBound<T> otherRightBound = other.getRightBound();
        if (thisRightBound.isOpen() && !otherRightBound.isOpen()){
            return getRightBound().getValue().compareTo(other.getRightBound().getValue()) > 0;
        }else{
            return thisRightBound.getValue().compareTo(otherRightBound.getValue()) >= 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Range range = (Range) o;

        if (!leftBound.equals(range.leftBound)) {
            return false;
        }
        if (!rightBound.equals(range.rightBound)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = leftBound.hashCode();
        result = 31 * result + rightBound.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return leftBound.toString() + ", " + rightBound.toString();
    }

    /**
     * The range is empty only when both values are equal and at least one side is open: (3.0, 3.0]
     * is empty, while [3.0, 3.0] holds 3.0; bounds whose left value exceeds the right value are
     * not examined here.
     */
    public boolean isEmpty(){
        return (leftBound.isOpen() || rightBound.isOpen()) &&
                leftBound.getValue().equals(rightBound.getValue());
    }

}
