/*
 * Report entry for one executable workflow version: its id, its severity as a ChangeSeverity name,
 * and a count of open executions. Fluent setters return this for chaining.
 */
package com.zenretor.product.integration.connector.changes;

public class ImpactedExecutableWorkflow {

  protected String id;
  /**
   * Boxed, so it stays null when no count is given; addExecutableWorkflowImpact never sets it.
   */
  protected Integer openExecutions;
  protected String severity;

  public ImpactedExecutableWorkflow() {
  }

  public String getSeverity() {
    return severity;
  }

  public void setSeverity(String severity) {
    this.severity = severity;
  }

  public ImpactedExecutableWorkflow severity(String severity) {
    this.severity = severity;
    return this;
  }


  public Integer getOpenExecutions() {
    return openExecutions;
  }

  public void setOpenExecutions(Integer openExecutions) {
    this.openExecutions = openExecutions;
  }

  public ImpactedExecutableWorkflow openExecutions(Integer openExecutions) {
    this.openExecutions = openExecutions;
    return this;
  }


  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public ImpactedExecutableWorkflow id(String id) {
    this.id = id;
    return this;
  }
}
