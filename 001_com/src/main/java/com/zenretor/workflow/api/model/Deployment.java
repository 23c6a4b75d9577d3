package com.zenretor.workflow.api.model;

/**
 * The result of deploying a workflow: its id and the report of the issues found while parsing.
 */
public class Deployment {

  protected WorkflowId workflowId;
  protected String issueReport;
  protected boolean errors;

  public Deployment(WorkflowId workflowId, String issueReport, boolean errors) {
    this.workflowId = workflowId;
    this.issueReport = issueReport;
    this.errors = errors;
  }

  public WorkflowId getWorkflowId() {
    return workflowId;
  }

  /** The parse warnings and errors as text, one per line; null when there are none. */
  public String getIssueReport() {
    return issueReport;
  }

  /** True if the workflow has parse errors; it is then not deployed. */
  public boolean hasErrors() {
    return errors;
  }
}
