/*
 * Completion event for an activity instance; it adds a nullable duration to the shared event
 * fields, and the factory's activityCompleted fills it.
 */
package com.zenretor.product.engine.events;

import com.zenretor.workflow.api.json.TypeName;

@TypeName("activityInstanceCompleted")
public class ActivityInstanceCompleted extends ExecutionEvent {

  protected Long duration;

  public Long getDuration() {
    return duration;
  }

  public void setDuration(Long duration) {
    this.duration = duration;
  }

  public ActivityInstanceCompleted duration(Long duration) {
    this.duration = duration;
    return this;
  }
}
