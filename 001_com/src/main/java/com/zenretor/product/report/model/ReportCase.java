/*
 * A Case that also carries the workflow instance it belongs to; the setter returns this so it can
 * be chained after construction.
 */
package com.zenretor.product.report.model;

import com.zenretor.product.task.Case;
import com.zenretor.workflow.api.workflowinstance.WorkflowInstance;

public class ReportCase extends Case {

  private WorkflowInstance workflowInstance;

  public ReportCase setWorkflowInstance(WorkflowInstance workflowInstance) {
    this.workflowInstance = workflowInstance;
    return this;
  }

  public WorkflowInstance getWorkflowInstance() {
    return workflowInstance;
  }

}
