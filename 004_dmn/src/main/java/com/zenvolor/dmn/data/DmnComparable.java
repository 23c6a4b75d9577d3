package com.zenvolor.dmn.data;

import com.zenvolor.dmn.data.basic.DmnLogical;

/**
 * A value with an order among the values of type T.
 */
public interface DmnComparable<T> {

  DmnLogical isLessThan(T other);

  DmnLogical isGreaterThan(T other);

  DmnLogical isEqualTo(T other);

  DmnLogical isLessThanOrEqualTo(T other);

  DmnLogical isGreaterThanOrEqualTo(T other);
}
