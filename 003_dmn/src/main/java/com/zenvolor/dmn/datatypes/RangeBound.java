/*
 * Represents one end of an interval as a comparable value, the side it bounds, and whether it is
 * open. Range builds its containment tests on value comparison, while the methods here rank a
 * bound against another bound or a plain value, using side and openness to break ties at equal
 * values. compareTo gives a total order for sorting bounds, and equals and hashCode cover value,
 * side and openness together.
 */
package com.zenvolor.dmn.datatypes;

public class RangeBound<T extends Comparable> implements Comparable<RangeBound>{
    private T value;
    /**
     * The flag is boxed, so equals and hashCode accept null, but the comparisons and toString
     * unbox it and need it set.
     */
    private Boolean open;
    private Side side;
    public enum Side{
        LEFT, RIGHT
    }

    public RangeBound(T value, Side side, boolean open){
        this.value = value;
        this.side = side;
        // An infinite Double is always open: a RIGHT bound at positive infinity built with open
        // set to false still ends up open.
        if (value instanceof Double){
            Double doubleValue = (Double)value;
            if (doubleValue.equals(Double.NEGATIVE_INFINITY) ||
                    doubleValue.equals(Double.POSITIVE_INFINITY)){
                this.open = true;
            }else{
                this.open = open;
            }
        }else{
            this.open = open;
        }
    }

    public Side getSide() {
        return side;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    public boolean isLeft(){
        return side.equals(RangeBound.Side.LEFT);
    }

    public boolean isRight(){
        return side.equals(RangeBound.Side.RIGHT);
    }

    public Boolean isOpen() {
        return open;
    }

    public void setOpen(Boolean open) {
        this.open = open;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    /**
     * At equal values, only same-side pairs can be strictly less: 5) is below 5], and [5 is below
     * (5; mixed sides give false.
     */
    public boolean lessThan(RangeBound other){
        if (value.compareTo(other.value) == 0){
            if (side.equals(RangeBound.Side.RIGHT) && other.side.equals(RangeBound.Side.RIGHT) && open && !other.open){
                return true;
            }
            else if (side.equals(RangeBound.Side.LEFT) && other.side.equals(RangeBound.Side.LEFT) && !open && other.open){
                return true;
            }
            return false;
        }
        return value.compareTo(other.value) < 0;
    }

    /**
     * At equal values, right against right fails only for 5] versus 5), and left against left
     * fails only for (5 versus [5. A left against a right holds only when both are closed, since
     * [5 and 5] share the point 5, and a right against a left always holds.
     */
    public boolean lessThanOrEqual(RangeBound other){
        if (value.compareTo(other.value) == 0){
            // <right, right>
            if (side.equals(RangeBound.Side.RIGHT) && other.side.equals(RangeBound.Side.RIGHT)){
                if (!open && other.open){
                    // isRespectiveBoundsEqual false
                    return false;
                }
                return true;
            }
            // <left, left>
            else if (side.equals(RangeBound.Side.LEFT) && other.side.equals(RangeBound.Side.LEFT)) {
                if (open && !other.open){
                    // isRespectiveBoundsEqual false
                    return false;
                }
                return true;
            }
            // <left, right>
            else if (side.equals(RangeBound.Side.LEFT) && other.side.equals(RangeBound.Side.RIGHT)){
                if (!open && !other.open){
                    // isRespectiveBoundsEqual true
                    return true;
                }
                return false;
            }
            // <right, left>
            return true;
        }
        return value.compareTo(other.value) <= 0;
    }

    /**
     * Mirrors lessThanOrEqual at equal values: right against right fails for 5) versus 5], and
     * left against left fails for [5 versus (5. Left against right fails only when both are open,
     * and right against left holds only when both are closed.
     */
    public boolean greaterThanOrEqual(RangeBound other){
        if (value.compareTo(other.value) == 0){
            // <right, right>
            if (side.equals(RangeBound.Side.RIGHT) && other.side.equals(RangeBound.Side.RIGHT)){
                if (open && !other.open){
                    // isRespectiveBoundsEqual false
                    return false;
                }
                return true;
            }
            // <left, left>
            if (side.equals(RangeBound.Side.LEFT) && other.side.equals(RangeBound.Side.LEFT)) {
                if (!open && other.open){
                    // isRespectiveBoundsEqual false
                    return false;
                }
                return true;
            }
            // <left, right>
            if (side.equals(RangeBound.Side.LEFT) && other.side.equals(RangeBound.Side.RIGHT)){
                if (open && other.open){
                    // isRespectiveBoundsEqual false
                    return false;
                }
                return true;
            }
            // <right, left>
            if (!open && !other.open){
                return true;
            }
            return false;
        }
        return value.compareTo(other.value) >= 0;
    }

    /**
     * Against a plain value equal to the bound, only an open right bound counts as lower: 5) is
     * below 5, while 5] and any left bound at 5 are not.
     */
    public boolean lessThan(T otherValue) {
        if (value.compareTo(otherValue) == 0){
            if (side.equals(RangeBound.Side.RIGHT)){
                return open;
            }
            return false;
        }
        return value.compareTo(otherValue) < 0;
    }

    /**
     * Strict mirror of lessThan: at equal values 5] beats 5) and (5 beats [5, while mixed sides
     * give false.
     */
    public boolean greaterThan(RangeBound other){
        if (value.compareTo(other.value) == 0){
            if (side.equals(RangeBound.Side.RIGHT) && other.side.equals(RangeBound.Side.RIGHT) && !open && other.open){
                return true;
            }
            else if (side.equals(RangeBound.Side.LEFT) && other.side.equals(RangeBound.Side.LEFT) && open && !other.open){
                return true;
            }else{
                return false;
            }
        }else{
            return value.compareTo(other.value) > 0;
        }
    }

    /**
     * Against an equal plain value, only an open left bound counts as higher: (5 is above 5.
     */
    public boolean greaterThan(T otherValue) {
        if (value.compareTo(otherValue) == 0){
            if (side.equals(RangeBound.Side.LEFT)){
                return open;
            }
            return false;
        }
        return value.compareTo(otherValue) > 0;
    }

    /**
     * At equal values, openness decides first, with open sorting after closed, so (5 comes after
     * [5 and 5) after 5]. With equal openness, a left bound sorts before a right one, and only
     * identical value, side and openness give 0.
     */
    @Override
    public int compareTo(RangeBound other) {
        if (value.compareTo(other.value) == 0){
            if (open.equals(other.open)){
                if (side.equals(other.side)){
                    return 0;
                }else{
                    return side.equals(Side.LEFT) ? -1 : 1;
                }
            }else{
                return open ? 1 : -1;
            }
        }else{
            return value.compareTo(other.value);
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

        RangeBound that = (RangeBound) o;

        if (open != null ? !open.equals(that.open) : that.open != null) {
            return false;
        }
        if (side != that.side) {
            return false;
        }
        if (value != null ? !value.equals(that.value) : that.value != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = value != null ? value.hashCode() : 0;
        result = 31 * result + (open != null ? open.hashCode() : 0);
        result = 31 * result + (side != null ? side.hashCode() : 0);
        return result;
    }

    /**
     * A bracket goes before the value for a left bound and after it for a right bound, giving for
     * example "(2.0" and "7.0]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (side.equals(Side.LEFT)){
            if (open){
                sb.append("(");
            }else{
                sb.append("[");
            }
            sb.append(String.valueOf(value));
        }else{
            sb.append(String.valueOf(value));
            if (open){
                sb.append(")");
            }else{
                sb.append("]");
            }
        }
        return sb.toString();
    }
}
