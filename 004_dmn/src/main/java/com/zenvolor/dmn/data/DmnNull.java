package com.zenvolor.dmn.data;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.data.basic.DmnAbstractObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.dmn.data.variable.DmnVariableBoolean;
import com.zenvolor.dmn.run.IdAndName;

import java.util.ArrayList;
import java.util.List;

/**
 * The null value: a missing or unknown value. As a logical it is the third truth value "unknown":
 * "and" and "or" give null unless the other side alone decides the result (false and null is
 * false, true or null is true), and "not" gives null. All null values are equal.
 */
@JsonTypeName("null")
public class DmnNull extends DmnAbstractObject implements DmnLogical {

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
}
