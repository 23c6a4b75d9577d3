package com.zenvolor.dmn.data.basic;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * A value backed by one plain Java value; a null value makes the object null. Objects of the same
 * class with equal values are equal.
 */
public abstract class DmnPrimitiveObject extends DmnAbstractObject {

  public abstract Object getValue();

  @Override
  public boolean isNull() {
    return getValue() == null;
  }

  /**
   * The value as text (numbers without exponent); a null value gives a null string.
   */
  @Override
  public DmnString asDmnString() {
    Object value = getValue();
    if (value == null) {
      return new DmnString((String) null);
    }
    return new DmnString(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass(), getValue());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    return super.equals(obj) && Objects.equals(getValue(), ((DmnPrimitiveObject) obj).getValue());
  }
}
