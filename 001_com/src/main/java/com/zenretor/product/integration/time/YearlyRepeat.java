/*
 * Yearly repeat rule for a time trigger, firing on a fixed month and day of month at the
 * configured hour and minute. The month and day round-trip through BPMN as integer attributes.
 * getNextDueDate picks a base date: the future start date, the last execution plus the recurrence
 * in years, or now. Before the first run, a target that has already passed for that year is moved
 * to the following year. The day is clamped to the month's length, and the result is returned as
 * UTC wall-clock time.
 */
package com.zenretor.product.integration.time;

import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.util.Time;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

@TypeName("yearly")
public class YearlyRepeat extends Repeat {

  protected Integer month;
  protected Integer dayOfMonth;

  public YearlyRepeat() {
  }
  
  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    month = r.readIntegerAttributeZenretor("month");
    dayOfMonth = r.readIntegerAttributeZenretor("dayOfMonth");
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    w.writeIntegerAttributeZenretor("month", month);
    w.writeIntegerAttributeZenretor("dayOfMonth", dayOfMonth);
  }

  @Override
  public LocalDateTime getNextDueDate(DateTimeZone timeZone, TimeTrigger timeTrigger) {
    // Without both values there is no date to compute; the job then records that the repeat
    // schedule ended.
    if (month==null || dayOfMonth==null) {
      return null;
    }
    
    DateTime dateTime = null;
    if (isStartDateInFuture()) {
      dateTime = startDate.toDateTime(timeZone); 
    } else if (timeTrigger.isExecuted()) {
      // After a run, adding the recurrence in years already moves past the last date, so the
      // past-date check below is skipped.
      dateTime = timeTrigger.getLastTimeExecuted().toDateTime(DateTimeZone.UTC).withZone(timeZone).plusYears(getRecurrenceWithDefault());
    } else {
      dateTime = Time.now().toDateTime(DateTimeZone.UTC).withZone(timeZone);
    }
    // Example: base date in month 6, configured month 3. This year's month 3 target lies before
    // the base, so a year is added; a target in month 9 would stay in this year.
    if (!timeTrigger.isExecuted()) {
      DateTime triggerDateThisYear = withMonthAndClampedDay(dateTime
        .withTime(getAtHourWithDefault(), getAtMinuteWithDefault(), 0, 0));
      if (triggerDateThisYear.isBefore(dateTime)) {
        dateTime = dateTime.plusYears(1);
      }
    }
    // When the day does not exist in the month that year, e.g. 29 February, the last day of the
    // month is used.
    return withMonthAndClampedDay(dateTime)
      .withTime(getAtHourWithDefault(), getAtMinuteWithDefault(), 0, 0)
      .toDateTime(DateTimeZone.UTC)
      .toLocalDateTime();
  }

  private DateTime withMonthAndClampedDay(DateTime dateTime) {
    // If the base day is past the end of the target month, Joda moves it to that month's last day.
    // The clamp below then fits dayOfMonth, so month 2 with dayOfMonth 31 gives day 28, or 29 in a
    // leap year. Values outside the valid field ranges, such as month 13 or a day below 1, make
    // Joda throw.
    DateTime inMonth = dateTime.withMonthOfYear(month);
    return inMonth.withDayOfMonth(Math.min(dayOfMonth, inMonth.dayOfMonth().getMaximumValue()));
  }

  public Integer getMonth() {
    return month;
  }
  public void setMonth(Integer month) {
    this.month = month;
  }
  public YearlyRepeat month(Integer month) {
    // The fluent setters return this for chaining and do not validate ranges.
    this.month = month;
    return this;
  }
  public Integer getDayOfMonth() {
    return dayOfMonth;
  }
  public void setDayOfMonth(Integer dayOfMonth) {
    this.dayOfMonth = dayOfMonth;
  }
  public YearlyRepeat dayOfMonth(Integer dayOfMonth) {
    this.dayOfMonth = dayOfMonth;
    return this;
  }

  @Override
  public YearlyRepeat atHour(Integer atHour) {
    return (YearlyRepeat) super.atHour(atHour);
  }

  @Override
  public YearlyRepeat atMinute(Integer atMinute) {
    return (YearlyRepeat) super.atMinute(atMinute);
  }

  @Override
  public YearlyRepeat endDate(LocalDateTime endDate) {
    return (YearlyRepeat) super.endDate(endDate);
  }

  @Override
  public YearlyRepeat endOccurrences(Integer endOccurences) {
    return (YearlyRepeat) super.endOccurrences(endOccurences);
  }
}
