package com.zenvolor.dmn.data;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.data.basic.DmnAbstractObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.data.numeric.DmnNumeric;
import com.zenvolor.dmn.data.variable.DmnVariableBoolean;
import com.zenvolor.dmn.run.IdAndName;
import com.zenvolor.dmn.run.NullValueException;

import java.util.ArrayList;
import java.util.List;

/**
 * The null value: a missing or unknown value. As a logical it is the third truth value "unknown":
 * "and" and "or" give null unless the other side alone decides the result (false and null is
 * false, true or null is true), and "not" gives null. All null values are equal. As a numeric it
 * gives null from every operation, but it cannot be compared: a comparison throws a
 * {@link NullValueException}, which names the missing input if known.
 */
@JsonTypeName("null")
public class DmnNull extends DmnAbstractObject implements DmnLogical, DmnNumeric {

  /**
   * The input or slot whose value is missing, if known.
   */
  private IdAndName idAndName;

  public DmnNull() {
  }

  public DmnNull(IdAndName idAndName) {
    this.idAndName = idAndName;
  }

  public IdAndName getIdAndName() {
    return idAndName;
  }

  @Override
  public boolean isNull() {
    return true;
  }

  @Override
  public DmnObject replaceNullValuesWithNullObjects() {
    return this;
  }

  /**
   * A string whose value is null.
   */
  @Override
  public DmnString asDmnString() {
    return new DmnString((String) null);
  }

  @Override
  public DmnLogical and(DmnLogical other) {
    if (other instanceof DmnBoolean) {
      return and((DmnBoolean) other);
    }
    if (other instanceof DmnVariableBoolean) {
      // each possible value of the other side is combined on its own
      List<DmnLogical> results = new ArrayList<>();
      for (DmnLogical each : ((DmnVariableBoolean) other).getValue()) {
        results.add(and(each));
      }
      return DmnVariableBoolean.condensedLogical(results);
    }
    return other.allFalse() ? new DmnBoolean(false) : this;
  }

  @Override
  public DmnLogical and(DmnBoolean other) {
    return other.allFalse() ? new DmnBoolean(false) : this;
  }

  @Override
  public DmnLogical or(DmnLogical other) {
    if (other instanceof DmnBoolean) {
      return or((DmnBoolean) other);
    }
    if (other instanceof DmnVariableBoolean) {
      List<DmnLogical> results = new ArrayList<>();
      for (DmnLogical each : ((DmnVariableBoolean) other).getValue()) {
        results.add(or(each));
      }
      return DmnVariableBoolean.condensedLogical(results);
    }
    return other.allTrue() ? new DmnBoolean(true) : this;
  }

  @Override
  public DmnLogical or(DmnBoolean other) {
    return other.allTrue() ? new DmnBoolean(true) : this;
  }

  @Override
  public DmnLogical not() {
    return this;
  }

  @Override
  public boolean allTrue() {
    return false;
  }

  @Override
  public boolean allFalse() {
    return false;
  }

  @Override
  public boolean anyTrue() {
    return false;
  }

  @Override
  public boolean anyFalse() {
    return false;
  }

  @Override
  public DmnLogical isLessThan(DmnNumeric other) {
    throw new NullValueException(this);
  }

  @Override
  public DmnLogical isGreaterThan(DmnNumeric other) {
    throw new NullValueException(this);
  }

  @Override
  public DmnLogical isEqualTo(DmnNumeric other) {
    throw new NullValueException(this);
  }

  @Override
  public DmnLogical isLessThanOrEqualTo(DmnNumeric other) {
    throw new NullValueException(this);
  }

  @Override
  public DmnLogical isGreaterThanOrEqualTo(DmnNumeric other) {
    throw new NullValueException(this);
  }

  @Override
  public DmnNumeric join(DmnNumeric other) {
    return this;
  }

  @Override
  public boolean includes(DmnNumeric other) {
    return equals(other);
  }

  @Override
  public DmnNumeric add(DmnNumeric other) {
    return this;
  }

  @Override
  public DmnNumeric subtract(DmnNumeric other) {
    return this;
  }

  @Override
  public DmnNumeric subtractFrom(DmnNumeric other) {
    return this;
  }

  @Override
  public DmnNumeric multiply(DmnNumeric other) {
    return this;
  }

  @Override
  public DmnNumeric divideBy(DmnNumeric other) {
    return this;
  }

  @Override
  public DmnNumeric divide(DmnNumeric other) {
    return this;
  }

  @Override
  public DmnNumeric max(DmnNumeric other) {
    return this;
  }

  @Override
  public DmnNumeric min(DmnNumeric other) {
    return this;
  }

  @Override
  public DmnNumeric abs() {
    return this;
  }

  @Override
  public DmnNumeric negated() {
    return this;
  }

  @Override
  public DmnNumeric round(DmnNumber digits) {
    return this;
  }

  @Override
  public DmnNumeric roundDown(DmnNumber digits) {
    return this;
  }

  @Override
  public DmnNumeric roundUp(DmnNumber digits) {
    return this;
  }

  @Override
  public DmnNumeric ceiling() {
    return this;
  }

  @Override
  public DmnNumeric floor() {
    return this;
  }

  @Override
  public DmnNumeric integer() {
    return this;
  }

  @Override
  public DmnNumeric power(DmnNumeric exponent) {
    return this;
  }

  @Override
  public DmnNumeric powerOf(DmnNumeric base) {
    return this;
  }

  @Override
  public DmnNumeric modulo(DmnNumeric divisor) {
    return this;
  }

  @Override
  public DmnNumeric moduloOf(DmnNumeric dividend) {
    return this;
  }

  @Override
  public DmnNumeric percent() {
    return this;
  }

  @Override
  public DmnLogical isNegative() {
    return this;
  }

  @Override
  public DmnLogical isPositive() {
    return this;
  }
}
