/*
 * Chooses the Interval subclass for a column's data type: DateType gives a DateInterval,
 * NumberType a NumberInterval, and any other type, including null, throws
 * UnsupportedOperationException.
 */
package com.zenretor.product.report.dataRowCreator.intervals;

import com.zenretor.product.report.ReportImpl;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.types.DateType;
import com.zenretor.workflow.api.types.NumberType;

public class IntervalFactory {


  /**
   * The returned instance only has properties set, so the caller must set start, current, end and
   * step before iterating.
   */
  public static Interval createIntervallerFrom(DataType type, ReportImpl properties) {
    Interval interval = null;
    if (type instanceof DateType) {
      interval = new DateInterval(properties);
    } else if (type instanceof NumberType) {
      interval = new NumberInterval(properties);
    } else {
      throw new UnsupportedOperationException("Unsupported data type for interval building");
    }
    return interval;
  }





}
