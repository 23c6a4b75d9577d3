package com.zenvolor.dmn.data.basic;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A truth value. A null value is "unknown", with the same three-valued logic as DmnNull: false
 * and unknown is false, true or unknown is true, anything else with unknown is unknown.
 * Combined with a variable boolean, the operations spread over its possible values.
 */
@JsonTypeName("boolean")
public class DmnBoolean extends DmnPrimitiveObject implements DmnLogical {

  public static final DmnBoolean TRUE = new DmnBoolean(true);
  public static final DmnBoolean FALSE = new DmnBoolean(false);

  @JsonInclude(JsonInclude.Include.ALWAYS)
  private Boolean value;

  @SuppressWarnings("unused")
  private DmnBoolean() {
    // required for Jackson
  }

  public DmnBoolean(Boolean value) {
    this.value = value;
  }

  @Override
  public Boolean getValue() {
    return value;
  }

  public boolean isTrue() {
    return Boolean.TRUE.equals(value);
  }

  private boolean isFalse() {
    return Boolean.FALSE.equals(value);
  }

  @Override
  public DmnLogical and(DmnLogical other) {
    if (other instanceof DmnBoolean) {
      return and((DmnBoolean) other);
    }
    // DmnNull and variable booleans know how to combine with a boolean; "and" is commutative.
    return other.and(this);
  }

  @Override
  public DmnBoolean and(DmnBoolean other) {
    if (isFalse() || other.isFalse()) {
      return new DmnBoolean(false);
    }
    if (isTrue() && other.isTrue()) {
      return new DmnBoolean(true);
    }
    return new DmnBoolean((Boolean) null);
  }

  @Override
  public DmnLogical or(DmnLogical other) {
    if (other instanceof DmnBoolean) {
      return or((DmnBoolean) other);
    }
    return other.or(this);
  }

  @Override
  public DmnBoolean or(DmnBoolean other) {
    if (isTrue() || other.isTrue()) {
      return new DmnBoolean(true);
    }
    if (isFalse() && other.isFalse()) {
      return new DmnBoolean(false);
    }
    return new DmnBoolean((Boolean) null);
  }

  @Override
  public DmnBoolean not() {
    return new DmnBoolean(value == null ? null : !value);
  }

  @Override
  public boolean allTrue() {
    return isTrue();
  }

  @Override
  public boolean allFalse() {
    return isFalse();
  }

  @Override
  public boolean anyTrue() {
    return isTrue();
  }

  @Override
  public boolean anyFalse() {
    return isFalse();
  }
}
