package com.zenretor.workflow.api.query;

import com.zenretor.workflow.api.model.WorkflowId;

/**
 * Selects deployed workflows by id or by the source (editor) workflow they were published from.
 */
public class WorkflowQuery {

  protected WorkflowId workflowId;
  protected String workflowSource;

  public WorkflowId getWorkflowId() {
    return workflowId;
  }

  public WorkflowQuery workflowId(WorkflowId workflowId) {
    this.workflowId = workflowId;
    return this;
  }

  public String getWorkflowSource() {
    return workflowSource;
  }

  public WorkflowQuery workflowSource(String workflowSource) {
    this.workflowSource = workflowSource;
    return this;
  }
}
