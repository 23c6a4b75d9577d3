/*
 * Completion event for a workflow instance; it adds a nullable duration to the shared event
 * fields, and the factory's workflowCompleted fills it.
 */
package com.zenretor.product.engine.events;

import com.zenretor.workflow.api.json.TypeName;

@TypeName("workflowInstanceCompleted")
public class WorkflowInstanceCompleted extends ExecutionEvent {

  protected Long duration;

  public Long getDuration() {
    return duration;
  }

  public void setDuration(Long duration) {
    this.duration = duration;
  }

  public WorkflowInstanceCompleted duration(Long duration) {
    this.duration = duration;
    return this;
  }
}
