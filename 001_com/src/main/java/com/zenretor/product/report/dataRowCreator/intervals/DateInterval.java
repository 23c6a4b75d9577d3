/*
 * Advances a LocalDateTime cursor by a fixed duration and reports when it has met or passed the
 * end date, using fields inherited from Interval.
 */
package com.zenretor.product.report.dataRowCreator.intervals;

import com.zenretor.product.report.ReportImpl;

import org.joda.time.LocalDateTime;
import org.joda.time.ReadableDuration;

public class DateInterval extends Interval {

  public DateInterval(ReportImpl properties) {
    super(properties);
  }

  @Override
  public void increase() {
    // Assumes current holds a LocalDateTime and stepLength a ReadableDuration, otherwise a
    // ClassCastException is thrown; plus returns a new value, so it must be reassigned.
    this.current = ((LocalDateTime) current).plus((ReadableDuration)stepLength);
  }


  @Override
  public boolean hasReachedEnd() {
    LocalDateTime currentDate = (LocalDateTime) this.current;
    LocalDateTime endDate = (LocalDateTime) this.end;
    // Equality counts as reached, so a loop stopping here never yields the end date itself.
    return currentDate.isEqual(endDate) || currentDate.isAfter(endDate);
  }


  private long calculateStepLength() {
    long length = 0l;
    String firstTransformation = this.properties.getFirstTransformation();
    switch (firstTransformation) {
      case "calendarWeek":
        length = 3l;
        break;
      case "month":
        length = 2l;
        break;
      case "year":
        length = 1l;
        break;
      default:
        throw new UnsupportedOperationException("Not implemented yet!");
    }

    return length;
  }
}
