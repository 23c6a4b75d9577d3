/*
 * Picks the next daily due time: a future start date, else the last run plus the recurrence in
 * days, else the first upcoming day.
 */
package com.zenretor.product.integration.time;

import com.zenretor.workflow.api.json.TypeName;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

@TypeName("daily")
public class DailyRepeat extends Repeat {

  @Override
  public LocalDateTime getNextDueDate(DateTimeZone timeZone, TimeTrigger timeTrigger) {
    DateTime dateTime = null;
    if (isStartDateInFuture()) {
      dateTime = startDate.toDateTime(timeZone);
    } else
    if (timeTrigger.isExecuted()) {
      dateTime = timeTrigger.getLastTimeExecuted().toDateTime(DateTimeZone.UTC).withZone(timeZone).plusDays(getRecurrenceWithDefault());
    } else {
      dateTime = getFirstDay(timeZone);
    }
    // Time of day is set in the given zone, then shifted to UTC: 09:00 in UTC+2 returns 07:00.
    return dateTime.withTime(getAtHourWithDefault(), getAtMinuteWithDefault(), 0, 0).toDateTime(DateTimeZone.UTC).toLocalDateTime();
  }
}
