/*
 * Base for repetition rules: holds the interval, time of day, start and end dates and occurrence
 * limit. It reads and writes these as BPMN attributes and supplies the helpers that subclasses use
 * in getNextDueDate. Unset hour, minute and recurrence fall back to 9, 0 and 1. The fluent methods
 * return this so settings can be chained.
 */
package com.zenretor.product.integration.time;

import com.zenretor.workflow.api.bpmn.BpmnReadable;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWritable;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.impl.util.Time;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public abstract class Repeat implements BpmnReadable, BpmnWritable {

  /**
   * Compared with equals, so any Integer holding 1 matches, not just this instance.
   */
  private static final Integer ONE = new Integer(1);
  /**
   * Lists the four concrete repeat types.
   */
  public static final Class[] SUBCLASSES = new Class[]{
    DailyRepeat.class,
    MonthlyRepeat.class,
    WeeklyRepeat.class,
    YearlyRepeat.class
  };

  /**
   * Null means the default interval of 1; see the setters.
   */
  protected Integer recurrence;
  protected Integer atHour;
  protected Integer atMinute;
  protected LocalDateTime startDate;
  protected LocalDateTime endDate;
  protected Integer endOccurrences;

  @Override
  public void readBpmn(BpmnReader r) {
    this.recurrence = r.readIntegerAttributeZenretor("recurrence");
    this.atHour = r.readIntegerAttributeZenretor("atHour");
    this.atMinute = r.readIntegerAttributeZenretor("atMinute");
    this.startDate = r.readDateAttributeZenretor("startDate");
    this.endDate = r.readDateAttributeZenretor("endDate");
    this.endOccurrences = r.readIntegerAttributeZenretor("endOccurrences");
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    w.writeIntegerAttributeZenretor("recurrence", recurrence);
    w.writeIntegerAttributeZenretor("atHour", atHour);
    w.writeIntegerAttributeZenretor("atMinute", atMinute);
    w.writeDateAttributeZenretor("startDate", startDate);
    w.writeDateAttributeZenretor("endDate", endDate);
    w.writeIntegerAttributeZenretor("endOccurrences", endOccurrences);
  }

  /**
   * Returns the next due time as a UTC local date-time; MonthlyRepeat returns null when its mode
   * fields are incomplete.
   */
  public abstract LocalDateTime getNextDueDate(DateTimeZone timeZone, TimeTrigger timeTrigger);

  /**
   * True while more runs are allowed: no limit, or fewer runs so far than the limit, with a null
   * count read as 0; e.g. limit 3 after 3 runs gives false.
   */
  public boolean occurrencesHappened(TimeTrigger timeTrigger) {
    if (endOccurrences==null 
      || (timeTrigger.occurrences!=null ? timeTrigger.occurrences.intValue() : 0) < endOccurrences.intValue()) {
      return true;
    }
    return false;
  }

  /**
   * Compares with Time.now() directly, with no zone applied.
   */
  public boolean isStartDateInFuture() {
    return startDate!=null
      && startDate.isAfter(Time.now());
  }

  /**
   * False when no end date is set; a date equal to the end date is not after it.
   */
  public boolean isAfterEndDate(LocalDateTime dateTime) {
    return endDate != null 
      && dateTime.isAfter(endDate);
  }
  
  public DateTime getFirstDay(DateTimeZone timeZone) {
    // Time.now() is read as UTC and shown in the target zone.
    DateTime now = Time.now().toDateTime(DateTimeZone.UTC).withZone(timeZone);
    // Example: at 10:30 with the default 09:00, today's slot has passed, so tomorrow is returned;
    // at exactly 09:00 today is kept. The time of day stays as now, and callers set it.
    if (now.withTime(getAtHourWithDefault(), getAtMinuteWithDefault(), 0, 0).isBefore(now)) {
      return now.plusDays(1);
    } else {
      return now;
    }
  }

  public Repeat at(Integer hour, Integer minute) {
    this.atHour = hour;
    this.atMinute = minute;
    return this;
  }

  public int getAtHourWithDefault() {
    return atHour!=null ? atHour.intValue() : 9;
  }
  public Integer getAtHour() {
    return atHour;
  }
  public void setAtHour(Integer atHour) {
    this.atHour = atHour;
  }
  public Repeat atHour(Integer atHour) {
    this.atHour = atHour;
    return this;
  }


  public int getAtMinuteWithDefault() {
    return atMinute!=null ? atMinute.intValue() : 0;
  }
  public Integer getAtMinute() {
    return atMinute;
  }
  public void setAtMinute(Integer atMinute) {
    this.atMinute = atMinute;
  }
  public Repeat atMinute(Integer atMinute) {
    this.atMinute = atMinute;
    return this;
  }
  

  public int getRecurrenceWithDefault() {
    return recurrence!=null ? recurrence.intValue() : 1;
  }
  public Integer getRecurrence() {
    return recurrence;
  }
  public void setRecurrence(Integer recurrence) {
    // A value of 1 is stored as null, which getRecurrenceWithDefault reads back as 1.
    this.recurrence = ONE.equals(recurrence) ? null : recurrence;
  }
  public Repeat recurrence(Integer recurrence) {
    this.recurrence = ONE.equals(recurrence) ? null : recurrence;
    return this;
  }


  public LocalDateTime getStartDate() {
    return startDate;
  }
  public void setStartDate(LocalDateTime startDate) {
    this.startDate = startDate;
  }
  public Repeat startDate(LocalDateTime startDate) {
    this.startDate = startDate;
    return this;
  }


  public LocalDateTime getEndDate() {
    return endDate;
  }
  public void setEndDate(LocalDateTime endDate) {
    this.endDate = endDate;
  }
  public Repeat endDate(LocalDateTime endDate) {
    this.endDate = endDate;
    return this;
  }


  public Integer getEndOccurrences() {
    return endOccurrences;
  }
  public void setEndOccurrences(Integer endOccurrences) {
    this.endOccurrences = endOccurrences;
  }
  public Repeat endOccurrences(Integer endOccurrences) {
    this.endOccurrences = endOccurrences;
    return this;
  }
}
