/*
 * Holds optional calendar fields, each null when unset. addTo overwrites the matching parts of a
 * date with those that are set, from month down to minute, and leaves seconds and milliseconds as
 * they are.
 */
package com.zenretor.product.integration.time;

import org.joda.time.DateTime;

public class RecurrenceTime {

  /**
   * Stored as Long but narrowed with intValue when applied.
   */
  protected Long monthOfYear;
  protected Long dayOfMonth;
  protected Long weekOfMonth;
  protected Long dayOfWeek;
  protected Long hour;
  protected Long minute;

  public Long getMonthOfYear() {
    return monthOfYear;
  }
  public void setMonthOfYear(Long monthOfYear) {
    this.monthOfYear = monthOfYear;
  }
  public RecurrenceTime monthOfYear(Long monthOfYear) {
    this.monthOfYear = monthOfYear;
    return this;
  }
  public Long getDayOfMonth() {
    return dayOfMonth;
  }
  public void setDayOfMonth(Long dayOfMonth) {
    this.dayOfMonth = dayOfMonth;
  }
  public RecurrenceTime dayOfMonth(Long dayOfMonth) {
    this.dayOfMonth = dayOfMonth;
    return this;
  }
  
  public Long getWeekOfMonth() {
    return weekOfMonth;
  }
  public void setWeekOfMonth(Long weekOfMonth) {
    this.weekOfMonth = weekOfMonth;
  }
  public RecurrenceTime weekOfMonth(Long weekOfMonth) {
    this.weekOfMonth = weekOfMonth;
    return this;
  }
  public Long getDayOfWeek() {
    return dayOfWeek;
  }
  public void setDayOfWeek(Long dayOfWeek) {
    this.dayOfWeek = dayOfWeek;
  }
  public RecurrenceTime dayOfWeek(Long dayOfWeek) {
    this.dayOfWeek = dayOfWeek;
    return this;
  }

  public Long getHour() {
    return hour;
  }
  public void setHour(Long hour) {
    this.hour = hour;
  }
  public RecurrenceTime hour(Long hour) {
    this.hour = hour;
    return this;
  }
  public Long getMinute() {
    return minute;
  }
  public void setMinute(Long minute) {
    this.minute = minute;
  }
  public RecurrenceTime minute(Long minute) {
    this.minute = minute;
    return this;
  }

  public DateTime addTo(DateTime dueDate) {
    // Joda shortens the day when the new month is shorter, so the 31st moved to April becomes the
    // 30th. withDayOfMonth on the next line throws for a day the month lacks.
    if (monthOfYear!= null) dueDate = dueDate.withMonthOfYear(monthOfYear.intValue());
    if (dayOfMonth != null) dueDate = dueDate.withDayOfMonth(dayOfMonth.intValue());
    // Replaces any dayOfMonth set above: jumps to the 1st and adds whole weeks, so weekOfMonth 2
    // gives the 15th.
    if (weekOfMonth != null) dueDate = dueDate.withDayOfMonth(1).plusWeeks(weekOfMonth.intValue());
    // Runs after the week step and stays in that Monday-to-Sunday week, so if the 15th is a
    // Wednesday, dayOfWeek 1 gives Monday the 13th.
    if (dayOfWeek != null) dueDate = dueDate.withDayOfWeek(dayOfWeek.intValue());
    if (hour != null) dueDate = dueDate.withHourOfDay(hour.intValue());
    if (minute != null) dueDate = dueDate.withMinuteOfHour(minute.intValue());
    return dueDate;
  }
}
