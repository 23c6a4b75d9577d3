/*
 * Holds a workflow trigger that fires on a calendar schedule: a Repeat subclass, chosen by the
 * fluent helpers or read from BPMN, plus run state (occurrence count and last execution time) and
 * a short rolling log of events. TimeTriggerImpl and TimeTriggerJob call getNextDueDate, which
 * hands the date arithmetic to the repeat in the organization's time zone. They record each
 * outcome through the addEvent helpers before the trigger is saved. The helpers recurrence, at,
 * startingOn and endingOn write into the current repeat, so one of the schedule helpers must be
 * called first.
 */
package com.zenretor.product.integration.time;

import com.zenretor.model.Organization;
import com.zenretor.util.TimeUtil;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Trigger;
import com.zenretor.workflow.impl.util.Time;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@TypeName("time")
public class TimeTrigger extends Trigger {

  static DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd MMM yyyy");
  static DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HH:mm");

  /**
   * Rolling log, oldest first, capped at ten entries by addEvent; null until the first event is
   * added.
   */
  protected List<TimeTriggerEvent> events;
  protected Repeat repeat;
  /**
   * Count of cases created, incremented by addEventCaseCreated; null means none has been counted
   * yet.
   */
  protected Integer occurrences;
  /**
   * Null until the trigger has run; the repeats use it as the base when computing the next due
   * date.
   */
  protected LocalDateTime lastTimeExecuted;

  public TimeTrigger() {
  }

  @Override
  public void readBpmn(BpmnReader r) {
    // Only the repeat child is read back; events, occurrences and last execution time are not part
    // of the BPMN form, matching what writeBpmn emits.
    XmlElement repeatXml = r.readElementZenretor("repeat");
    if (repeatXml!=null) {
      repeat = r.readPolymorphicZenretor(repeatXml, Repeat.class);
    }
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    w.startElementZenretor("trigger");
    w.writeTypeAttribute(this);
    if (repeat!=null) {
      w.startElementZenretor("repeat");
      // The repeat's type attribute lets readPolymorphicZenretor choose the Repeat subclass on
      // read.
      w.writeTypeAttribute(repeat);
      repeat.writeBpmn(w);
      w.endElement();
    }
    w.endElement();
  }

  public Integer getOccurences() {
    return occurrences;
  }
  public void setOccurences(Integer occurrences) {
    this.occurrences = occurrences;
  }
  public TimeTrigger occurrences(Integer occurrences) {
    this.occurrences = occurrences;
    return this;
  }

  public boolean isExecuted() {
    return lastTimeExecuted!=null;
  }

  public LocalDateTime getLastTimeExecuted() {
    return lastTimeExecuted;
  }
  public void setLastTimeExecuted(LocalDateTime lastTimeExecuted) {
    this.lastTimeExecuted = lastTimeExecuted;
  }
  public TimeTrigger lastTimeExecuted(LocalDateTime lastTimeExecuted) {
    this.lastTimeExecuted = lastTimeExecuted;
    return this;
  }

  public Repeat getRepeat() {
    return repeat;
  }
  public void setRepeat(Repeat repeat) {
    this.repeat = repeat;
  }
  public TimeTrigger repeat(Repeat repeat) {
    this.repeat = repeat;
    return this;
  }

  public List<TimeTriggerEvent> getEvents() {
    return events;
  }

  public void setEvents(List<TimeTriggerEvent> events) {
    this.events = events;
  }

  public void addEventNotScheduled(String reason) {
    addEvent(new TimeTriggerEvent().time(Time.now()).type(TimeTriggerEvent.TYPE_NOT_SCHEDULED).reason(reason));
  }

  public void addEventNextTime(LocalDateTime nextTime) {
    addEvent(new TimeTriggerEvent().time(Time.now()).type(TimeTriggerEvent.TYPE_NEXT_TIME).nextTime(nextTime));
  }

  /**
   * Counts the case before logging it; a null count starts at 1, so it never fails on unboxing.
   */
  public void addEventCaseCreated(ObjectId cazeId, String cazeName) {
    if (this.occurrences!=null) {
      this.occurrences = this.occurrences+1;
    }else {
      this.occurrences = 1;
    }
    addEvent(new TimeTriggerEvent().time(Time.now()).type(TimeTriggerEvent.TYPE_CASE_CREATED).caseId(cazeId).caseName(cazeName));
  }

  /**
   * Appends, then trims: with ten events stored, adding an eleventh drops the entry at index 0, so
   * the list never holds more than ten.
   */
  public void addEvent(TimeTriggerEvent timeTriggerEvent) {
    if (events==null) {
      events = new ArrayList<>();
    }
    events.add(timeTriggerEvent);
    if (events.size()>10) {
      events.remove(0);
    }
  }
  
  /**
   * Each schedule helper replaces the whole repeat, so monday() followed by friday() leaves only
   * Friday selected; weekDays builds a single WeeklyRepeat with five days.
   */
  public TimeTrigger daily() {
    this.repeat = new DailyRepeat();
    return this;
  }

  public TimeTrigger weekDays() {
    this.repeat = new WeeklyRepeat()
      .monday()
      .tuesday()
      .wednesday()
      .thursday()
      .friday();
    return this;
  }

  public TimeTrigger monday() {
    this.repeat = new WeeklyRepeat().monday();
    return this;
  }

  public TimeTrigger tuesday() {
    this.repeat = new WeeklyRepeat().tuesday();
    return this;
  }

  public TimeTrigger wednesday() {
    this.repeat = new WeeklyRepeat().wednesday();
    return this;
  }

  public TimeTrigger thursday() {
    this.repeat = new WeeklyRepeat().thursday();
    return this;
  }

  public TimeTrigger friday() {
    this.repeat = new WeeklyRepeat().friday();
    return this;
  }

  public TimeTrigger saturday() {
    this.repeat = new WeeklyRepeat().saturday();
    return this;
  }

  public TimeTrigger sunday() {
    this.repeat = new WeeklyRepeat().sunday();
    return this;
  }

  public TimeTrigger monthlyDayOfMonth(int dayOfMonth) {
    this.repeat = new MonthlyRepeat().dayOfMonth(dayOfMonth);
    return this;
  }

  public TimeTrigger monthlyDayOfWeek(int weekOfMonth, int dayOfWeek) {
    this.repeat = new MonthlyRepeat().weekOfMonth(weekOfMonth).dayOfWeek(dayOfWeek);
    return this;
  }

  public TimeTrigger yearly(int month, int dayOfMonth) {
    this.repeat = new YearlyRepeat()
      .month(month)
      .dayOfMonth(dayOfMonth);
    return this;
  }

  /**
   * Needs a repeat already set by one of the helpers above; with a null repeat this and the three
   * helpers below throw NullPointerException.
   */
  public TimeTrigger recurrence(int recurrence) {
    this.repeat.recurrence(recurrence);
    return this;
  }

  public TimeTrigger at(int hour, int minute) {
    this.repeat.atHour(hour);
    this.repeat.atMinute(minute);
    return this;
  }

  public TimeTrigger startingOn(LocalDateTime startDate) {
    this.repeat.startDate(startDate);
    return this;
  }

  public TimeTrigger endingOn(LocalDateTime endDate) {
    this.repeat.endDate(endDate);
    return this;
  }

  /**
   * Returns null when no repeat is set, when the repeat's occurrencesHappened check returns false,
   * or when the computed date is past the repeat's end date. Otherwise it returns the date the
   * repeat computes in the organization's time zone.
   */
  public LocalDateTime getNextDueDate(Organization organization) {
    if (repeat==null) {
      return null;
    }
    if (!repeat.occurrencesHappened(this)) {
      return null;
    }
    DateTimeZone timeZone = TimeUtil.getOrganizationTimeZone(organization);
    LocalDateTime nextDueDate = repeat.getNextDueDate(timeZone, this);
    if (repeat.isAfterEndDate(nextDueDate)) {
      return null;
    }
    return nextDueDate;
  }
}
