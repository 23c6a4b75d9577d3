/*
 * Integer variant of Interval: increase adds stepLength to current, and hasReachedEnd reports
 * current at or past end.
 */
package com.zenretor.product.report.dataRowCreator.intervals;

import com.zenretor.product.report.ReportImpl;

public class NumberInterval extends Interval {

  public NumberInterval(ReportImpl properties) {
    super(properties);

  }

  @Override
  public void increase() {
    // The casts unbox Integer fields, so other boxed types throw ClassCastException and null
    // throws NullPointerException.
    this.current = (int)this.current + (int)this.stepLength;
  }


  @Override
  public boolean hasReachedEnd() {
    int currentNumber = (int)this.current;
    int endNumber = (int)this.end;
    // Example: start 0, end 10, step 3 moves through 3, 6, 9 and 12, then stops; a step of zero or
    // less never reaches a larger end.
    return currentNumber >= endNumber;
  }
}
