/*
 * Holds the criteria for a workflow instance search, set through chained calls that each return
 * the query itself; a criterion stays null until its method is called.
 */
package com.zenretor.workflow.api.query;

import com.zenretor.workflow.api.model.WorkflowInstanceId;

import org.joda.time.LocalDateTime;

/**
 * Selects workflow instances by id, or those locked before a given time.
 */
public class WorkflowInstanceQuery {

  protected WorkflowInstanceId workflowInstanceId;
  /**
   * Bound on the lock time of the selected instances; the selected instances are those locked
   * before this time.
   */
  protected LocalDateTime lockedBefore;

  public WorkflowInstanceId getWorkflowInstanceId() {
    return workflowInstanceId;
  }

  public WorkflowInstanceQuery workflowInstanceId(WorkflowInstanceId workflowInstanceId) {
    this.workflowInstanceId = workflowInstanceId;
    return this;
  }

  public LocalDateTime getLockedBefore() {
    return lockedBefore;
  }

  public WorkflowInstanceQuery lockedBefore(LocalDateTime lockedBefore) {
    this.lockedBefore = lockedBefore;
    return this;
  }
}
