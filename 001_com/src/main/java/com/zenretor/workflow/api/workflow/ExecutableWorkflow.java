package com.zenretor.workflow.api.workflow;

import org.joda.time.LocalDateTime;

/**
 * A published version of a workflow, the one cases are started from.
 */
public class ExecutableWorkflow extends AbstractWorkflow {

  protected String creatorId;
  protected LocalDateTime createTime;

  public String getCreatorId() {
    return creatorId;
  }

  public ExecutableWorkflow creatorId(String creatorId) {
    this.creatorId = creatorId;
    return this;
  }

  public LocalDateTime getCreateTime() {
    return createTime;
  }

  /**
   * Set by the engine when the workflow is deployed.
   */
  public void setCreateTime(LocalDateTime createTime) {
    this.createTime = createTime;
  }

  public void setSourceWorkflowId(String sourceWorkflowId) {
    this.sourceWorkflowId = sourceWorkflowId;
  }
}
