/*
 * Weekly repeat rule for a time trigger. Seven nullable flags choose the weekdays, and they
 * round-trip through BPMN as boolean attributes next to the shared repeat attributes.
 * getNextDueDate picks a base day: the future start date, the day after the last execution, or
 * getFirstDay. It then takes the first flagged weekday on or after that day in the same week;
 * failing that, it jumps ahead by the recurrence in weeks to a Monday and searches again. The
 * result is the chosen day at the configured hour and minute, returned as UTC wall-clock time.
 */
package com.zenretor.product.integration.time;

import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

@TypeName("weekly")
public class WeeklyRepeat extends Repeat {

  protected Boolean monday;
  protected Boolean tuesday;
  protected Boolean wednesday;
  protected Boolean thursday;
  protected Boolean friday;
  protected Boolean saturday;
  protected Boolean sunday;

  public WeeklyRepeat() {
  }

  @Override
  public void readBpmn(BpmnReader r) {
    // The superclass reads the shared repeat attributes first; each day's attribute name must
    // match the one used in writeBpmn.
    super.readBpmn(r);
    monday = r.readBooleanAttributeZenretor("monday");
    tuesday = r.readBooleanAttributeZenretor("tuesday");
    wednesday = r.readBooleanAttributeZenretor("wednesday");
    thursday = r.readBooleanAttributeZenretor("thursday");
    friday = r.readBooleanAttributeZenretor("friday");
    saturday = r.readBooleanAttributeZenretor("saturday");
    sunday = r.readBooleanAttributeZenretor("sunday");
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    w.writeBooleanAttributeZenretor("monday", monday);
    w.writeBooleanAttributeZenretor("tuesday", tuesday);
    w.writeBooleanAttributeZenretor("wednesday", wednesday);
    w.writeBooleanAttributeZenretor("thursday", thursday);
    w.writeBooleanAttributeZenretor("friday", friday);
    w.writeBooleanAttributeZenretor("saturday", saturday);
    w.writeBooleanAttributeZenretor("sunday", sunday);
  }

  @Override
  public LocalDateTime getNextDueDate(DateTimeZone timeZone, TimeTrigger timeTrigger) {
    DateTime dateTime = null;
    if (isStartDateInFuture()) {
      dateTime = startDate.toDateTime(timeZone); 
    } else if (timeTrigger.isExecuted()) {
      // The last execution is stored as UTC wall time, so it is shifted into the organization's
      // zone, then moved one day on so the day that just ran is not picked again.
      dateTime = timeTrigger.getLastTimeExecuted().toDateTime(DateTimeZone.UTC).withZone(timeZone).plusDays(1);
    } else {
      dateTime = getFirstDay(timeZone);
    }
    // Example: last run Wednesday, flags monday and wednesday, recurrence 1. The base is Thursday,
    // where no flag is set from Thursday on, so the search jumps to next Monday and returns 1.
    Integer nextDay = getFirstDayOfWeekStartingAt(dateTime);
    if (nextDay==null) {
      dateTime = getBeginningOfNextWeek(dateTime);
      nextDay = getFirstDayOfWeekStartingAt(dateTime);
    }
    // A second null happens only when no flag is TRUE, because searching from a Monday checks all
    // seven days; the caller records this as the schedule having ended.
    if (nextDay==null) {
      return null;
    }
    // The hour and minute are set in the organization's zone and then converted; with a zone of
    // +02:00 and hour 9, the stored value is 07:00 UTC.
    return dateTime
      .withDayOfWeek(nextDay)
      .withTime(getAtHourWithDefault(), getAtMinuteWithDefault(), 0, 0)
      .toDateTime(DateTimeZone.UTC)
      .toLocalDateTime();
  }

  // 1 = mon
  // 7 = sun
  public Integer getFirstDayOfWeekStartingAt(DateTime dateTime) {
    // The checks run Monday to Sunday and return the first flagged day not earlier than the given
    // one, so the result is the earliest match in the rest of this week. Null flags count as not
    // selected. Example: from Thursday (4) with monday and saturday set, the result is 6.
    int dayOfWeek = dateTime.getDayOfWeek();
    if (dayOfWeek<=1 && Boolean.TRUE.equals(monday)) {
      return 1;
    }
    if (dayOfWeek<=2 && Boolean.TRUE.equals(tuesday)) {
      return 2;
    }
    if (dayOfWeek<=3 && Boolean.TRUE.equals(wednesday)) {
      return 3;
    }
    if (dayOfWeek<=4 && Boolean.TRUE.equals(thursday)) {
      return 4;
    }
    if (dayOfWeek<=5 && Boolean.TRUE.equals(friday)) {
      return 5;
    }
    if (dayOfWeek<=6 && Boolean.TRUE.equals(saturday)) {
      return 6;
    }
    if (dayOfWeek<=7 && Boolean.TRUE.equals(sunday)) {
      return 7;
    }
    return null;
  }

  public DateTime getBeginningOfNextWeek(DateTime dateTime) {
    // The weeks are added before moving to Monday, so recurrence 2 from a Thursday lands on the
    // Monday of the week after next.
    return dateTime
      .plusWeeks(getRecurrenceWithDefault())
      .withDayOfWeek(1);
  }

  @Override
  public WeeklyRepeat atHour(Integer atHour) {
    return (WeeklyRepeat) super.atHour(atHour);
  }

  @Override
  public WeeklyRepeat atMinute(Integer atMinute) {
    return (WeeklyRepeat) super.atMinute(atMinute);
  }

  @Override
  public WeeklyRepeat endDate(LocalDateTime endDate) {
    return (WeeklyRepeat) super.endDate(endDate);
  }

  @Override
  public WeeklyRepeat endOccurrences(Integer endOccurences) {
    return (WeeklyRepeat) super.endOccurrences(endOccurences);
  }

  @Override
  public WeeklyRepeat recurrence(Integer recurrence) {
    return (WeeklyRepeat) super.recurrence(recurrence);
  }

  public Boolean getMonday() {
    return monday;
  }
  public void setMonday(Boolean monday) {
    this.monday = monday;
  }
  public WeeklyRepeat monday() {
    // The fluent day methods can only turn a day on; use the setter to clear one.
    this.monday = true;
    return this;
  }
  
  public Boolean getTuesday() {
    return tuesday;
  }
  public void setTuesday(Boolean tuesday) {
    this.tuesday = tuesday;
  }
  public WeeklyRepeat tuesday() {
    this.tuesday = true;
    return this;
  }

  public Boolean getWednesday() {
    return wednesday;
  }
  public void setWednesday(Boolean wednesday) {
    this.wednesday = wednesday;
  }
  public WeeklyRepeat wednesday() {
    this.wednesday = true;
    return this;
  }
  public Boolean getThursday() {
    return thursday;
  }
  public void setThursday(Boolean thursday) {
    this.thursday = thursday;
  }
  public WeeklyRepeat thursday() {
    this.thursday = true;
    return this;
  }
  
  public Boolean getFriday() {
    return friday;
  }
  public void setFriday(Boolean friday) {
    this.friday = friday;
  }
  public WeeklyRepeat friday() {
    this.friday = true;
    return this;
  }

  public Boolean getSaturday() {
    return saturday;
  }
  public void setSaturday(Boolean saturday) {
    this.saturday = saturday;
  }
  public WeeklyRepeat saturday() {
    this.saturday = true;
    return this;
  }

  public Boolean getSunday() {
    return sunday;
  }
  public void setSunday(Boolean sunday) {
    this.sunday = sunday;
  }
  public WeeklyRepeat sunday() {
    this.sunday = true;
    return this;
  }

}
