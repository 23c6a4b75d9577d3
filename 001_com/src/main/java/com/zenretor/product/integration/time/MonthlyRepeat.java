/*
 * Computes the next monthly due time, either on a fixed day of the month or on a weekday in a
 * given week of the month. The base date is a future start date, the last run plus the recurrence
 * in months, or the first upcoming day. Before any run, it moves a month ahead when this month's
 * target has passed. The mode fields are read from and written to BPMN attributes together with
 * the shared Repeat fields.
 */
package com.zenretor.product.integration.time;

import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

@TypeName("monthly")
public class MonthlyRepeat extends Repeat {

  /**
   * When set, selects day-of-month mode and takes precedence over the two week fields.
   */
  protected Integer dayOfMonth;
  protected Integer weekOfMonth;
  /**
   * Day number as Joda uses it, 1 for Monday up to 7 for Sunday; used only together with
   * weekOfMonth.
   */
  protected Integer dayOfWeek;

  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    this.dayOfMonth = r.readIntegerAttributeZenretor("dayOfMonth");
    this.weekOfMonth = r.readIntegerAttributeZenretor("weekOfMonth");
    this.dayOfWeek = r.readIntegerAttributeZenretor("dayOfWeek");
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    w.writeIntegerAttributeZenretor("dayOfMonth", dayOfMonth);
    w.writeIntegerAttributeZenretor("weekOfMonth", weekOfMonth);
    w.writeIntegerAttributeZenretor("dayOfWeek", dayOfWeek);
  }

  @Override
  public LocalDateTime getNextDueDate(DateTimeZone timeZone, TimeTrigger timeTrigger) {
    DateTime dateTime = null;
    if (isStartDateInFuture()) {
      dateTime = startDate.toDateTime(timeZone);
    } else
    if (timeTrigger.isExecuted()) {
      dateTime = timeTrigger.getLastTimeExecuted().toDateTime(DateTimeZone.UTC).withZone(timeZone).plusMonths(getRecurrenceWithDefault());
    } else {
      dateTime = getFirstDay(timeZone);
    }
  
    if (dayOfMonth != null) {
      // date based: Day x of every y-th month
      boolean isDayOfMonthPassed = dateTime.isAfter(withClampedDayOfMonth(dateTime).withTime(getAtHourWithDefault(), getAtMinuteWithDefault(), 0, 0));
      // After a run no shift is made, since the last run plus the recurrence already names the
      // target month.
      if (isDayOfMonthPassed && !timeTrigger.isExecuted()) {
        dateTime = dateTime.plusMonths(1);
      }
      // When the day does not exist in that month, e.g. day 31 in a 30-day month, the last day of
      // the month is used.
      return withClampedDayOfMonth(dateTime).withTime(getAtHourWithDefault(), getAtMinuteWithDefault(), 0, 0).toDateTime(DateTimeZone.UTC).toLocalDateTime();

    } else if (weekOfMonth != null && dayOfWeek != null) {
      // week day based: e.g. 3rd Saturday of the month, 2nd Friday of the month
      if (!timeTrigger.isExecuted()) {
        DateTime targetInMonth = applyDayOfWeek(dateTime);
        // A target earlier than the base date would lie in the past for a first run, so the next
        // month is used.
        if (targetInMonth.isBefore(dateTime)) {
          dateTime = dateTime.plusMonths(1);
        }
      }
      return applyDayOfWeek(dateTime).toDateTime(DateTimeZone.UTC).toLocalDateTime();

    } else {
      return null; // invalid configuration
    }
  }
  
  /**
   * Returns the dayOfWeek in the weekOfMonth-th week of the dateTime´s month, at the configured time.
   * E.g. dayOfWeek=SUNDAY and weekOfMonth=2:
   *   returns the 9th if the 1st was a saturday
   *           the 8th if the 1st was a sunday
   */
  protected DateTime applyDayOfWeek(DateTime dateTime) {
    DateTime firstOfMonth = dateTime.withDayOfMonth(1).withTime(getAtHourWithDefault(), getAtMinuteWithDefault(), 0, 0);
    DateTime firstDayOfWeek = firstOfMonth.withDayOfWeek(dayOfWeek);
    // withDayOfWeek stays within the Monday-to-Sunday week of the 1st, so it can land in the
    // previous month and a full week more is needed; e.g. Friday in week 1 when the 1st is a
    // Saturday is the day before the 1st, plus one week gives the 7th.
    int weeksToAdd = firstDayOfWeek.isBefore(firstOfMonth) ? weekOfMonth : weekOfMonth-1;
    return firstDayOfWeek.plusWeeks(weeksToAdd);
  }

  /**
   * Caps the day at the month's length, so day 31 in a 28-day February gives the 28th.
   */
  private DateTime withClampedDayOfMonth(DateTime dateTime) {
    return dateTime.withDayOfMonth(Math.min(dayOfMonth, dateTime.dayOfMonth().getMaximumValue()));
  }






  public Integer getDayOfMonth() {
    return dayOfMonth;
  }
  public void setDayOfMonth(Integer dayOfMonth) {
    this.dayOfMonth = dayOfMonth;
  }
  public MonthlyRepeat dayOfMonth(Integer dayOfMonth) {
    this.dayOfMonth = dayOfMonth;
    return this;
  }


  public Integer getWeekOfMonth() {
    return weekOfMonth;
  }
  public void setWeekOfMonth(Integer weekOfMonth) {
    this.weekOfMonth = weekOfMonth;
  }
  public MonthlyRepeat weekOfMonth(Integer weekOfMonth) {
    this.weekOfMonth = weekOfMonth;
    return this;
  }


  public Integer getDayOfWeek() {
    return dayOfWeek;
  }
  public void setDayOfWeek(Integer dayOfWeek) {
    this.dayOfWeek = dayOfWeek;
  }
  public MonthlyRepeat dayOfWeek(Integer dayOfWeek) {
    this.dayOfWeek = dayOfWeek;
    return this;
  }



  /**
   * Narrows the return type so chained calls keep MonthlyRepeat; the base method returns this, so
   * the cast holds.
   */
  @Override
  public MonthlyRepeat atHour(Integer atHour) {
    return (MonthlyRepeat) super.atHour(atHour);
  }

  @Override
  public MonthlyRepeat atMinute(Integer atMinute) {
    return (MonthlyRepeat) super.atMinute(atMinute);
  }

  @Override
  public MonthlyRepeat endDate(LocalDateTime endDate) {
    return (MonthlyRepeat) super.endDate(endDate);
  }

  @Override
  public MonthlyRepeat endOccurrences(Integer endOccurences) {
    return (MonthlyRepeat) super.endOccurrences(endOccurences);
  }

  @Override
  public MonthlyRepeat recurrence(Integer recurrence) {
    return (MonthlyRepeat) super.recurrence(recurrence);
  }
}
