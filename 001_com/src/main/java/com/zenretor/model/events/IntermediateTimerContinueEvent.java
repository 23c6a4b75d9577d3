/*
 * Process event recorded when an intermediate timer fires and the workflow continues. It stores
 * the timer's name and the time the activity instance started. Each property can be set through a
 * constructor, a JavaBean setter or a fluent method that returns this.
 */
package com.zenretor.model.events;

import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import org.joda.time.LocalDateTime;

@TypeName("timerContinue")
public class IntermediateTimerContinueEvent extends ProcessEvent {

  public String timerName;
  /**
   * Set from the activity instance's start time, not from the schedule time recorded at
   * scheduling.
   */
  public LocalDateTime triggerTime;

  public IntermediateTimerContinueEvent() {
  }

  public IntermediateTimerContinueEvent(ActivityInstanceImpl activityInstance, String name) {
    super(activityInstance);
    this.timerName = name;
    // Copies the start time of the activity instance that is continuing.
    this.triggerTime = activityInstance.start;
  }

  public String getTimerName() {
    return timerName;
  }

  public void setTimerName(String timerName) {
    this.timerName = timerName;
  }

  public IntermediateTimerContinueEvent timerName(String timerName) {
    this.timerName = timerName;
    return this;
  }

  public LocalDateTime getTriggerTime() {
    return triggerTime;
  }

  /**
   * The parameter is named executionTime but it sets triggerTime.
   */
  public void setTriggerTime(LocalDateTime executionTime) {
    this.triggerTime = executionTime;
  }

  /**
   * The fluent form of setTriggerTime.
   */
  public IntermediateTimerContinueEvent triggerTime(LocalDateTime executionTime) {
    this.triggerTime = executionTime;
    return this;
  }
}
