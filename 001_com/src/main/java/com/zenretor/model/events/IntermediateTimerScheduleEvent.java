/*
 * Process event recorded when an intermediate timer is scheduled. It stores the timer's name and
 * the execution time passed in by the caller. Each property can be set through a constructor, a
 * JavaBean setter or a fluent method that returns this. It pairs with the timer continue event,
 * which records when the timer actually fired.
 */
package com.zenretor.model.events;

import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import org.joda.time.LocalDateTime;

@TypeName("timerSchedule")
public class IntermediateTimerScheduleEvent extends ProcessEvent {

  public String timerName;
  /**
   * The time the timer is due, supplied by the caller rather than derived from the activity
   * instance.
   */
  public LocalDateTime executionTime;

  public IntermediateTimerScheduleEvent() {
  }

  public IntermediateTimerScheduleEvent(ActivityInstanceImpl activityInstance, String name, LocalDateTime executionTime) {
    super(activityInstance);
    this.timerName = name;
    this.executionTime = executionTime;
  }

  public String getTimerName() {
    return timerName;
  }

  public void setTimerName(String timerName) {
    this.timerName = timerName;
  }

  public IntermediateTimerScheduleEvent timerName(String timerName) {
    this.timerName = timerName;
    return this;
  }

  public LocalDateTime getExecutionTime() {
    return executionTime;
  }

  public void setExecutionTime(LocalDateTime executionTime) {
    this.executionTime = executionTime;
  }

  /**
   * The fluent form of setExecutionTime, returning this for chaining.
   */
  public IntermediateTimerScheduleEvent executionTime(LocalDateTime executionTime) {
    this.executionTime = executionTime;
    return this;
  }
}
