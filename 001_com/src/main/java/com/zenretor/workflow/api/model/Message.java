package com.zenretor.workflow.api.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A message to a waiting activity instance of a workflow instance, e.g. a completed user task or
 * an elapsed timer. Transient data is handed to the activity but never stored.
 */
public class Message {

  protected WorkflowInstanceId workflowInstanceId;
  protected String activityInstanceId;
  protected Map<String, Object> transientData;

  public WorkflowInstanceId getWorkflowInstanceId() {
    return workflowInstanceId;
  }

  public Message workflowInstanceId(WorkflowInstanceId workflowInstanceId) {
    this.workflowInstanceId = workflowInstanceId;
    return this;
  }

  public String getActivityInstanceId() {
    return activityInstanceId;
  }

  public Message activityInstanceId(String activityInstanceId) {
    this.activityInstanceId = activityInstanceId;
    return this;
  }

  public Map<String, Object> getTransientData() {
    return transientData;
  }

  public Message transientData(String key, Object value) {
    if (transientData == null) {
      transientData = new HashMap<>();
    }
    transientData.put(key, value);
    return this;
  }

  /** Adds the transient data only if the value is not null. */
  public Message transientDataOpt(String key, Object value) {
    return value != null ? transientData(key, value) : this;
  }
}
