/*
 * Wraps a workflow instance id string; equality, hash code and text form come from that string
 * alone.
 */
package com.zenretor.workflow.api.model;

/**
 * Wraps the internal id as a value object.
 */
public class WorkflowInstanceId {

  protected String internal;

  public WorkflowInstanceId(String internal) {
    this.internal = internal;
  }

  public String getInternal() {
    return internal;
  }

  @Override
  public boolean equals(Object other) {
    // Only another WorkflowInstanceId can be equal, so a WorkflowId holding the same string is
    // not.
    return other instanceof WorkflowInstanceId && java.util.Objects.equals(internal, ((WorkflowInstanceId) other).internal);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hashCode(internal);
  }

  @Override
  public String toString() {
    return internal;
  }
}
