package com.zenretor.workflow.api.model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A request to start a workflow, given by its id or, for its latest version, by its source
 * workflow id. The data is applied by the trigger of the workflow; transient data and the event
 * are handed to the new instance but never stored.
 */
public class TriggerInstance {

  protected WorkflowId workflowId;
  protected String sourceWorkflowId;
  protected WorkflowInstanceId workflowInstanceId;
  protected Map<String, TypedValue> data;
  protected Map<String, Object> transientData;
  protected Object event;

  public WorkflowId getWorkflowId() {
    return workflowId;
  }

  public TriggerInstance workflowId(WorkflowId workflowId) {
    this.workflowId = workflowId;
    return this;
  }

  public String getSourceWorkflowId() {
    return sourceWorkflowId;
  }

  public TriggerInstance sourceWorkflowId(String sourceWorkflowId) {
    this.sourceWorkflowId = sourceWorkflowId;
    return this;
  }

  /** The id the new workflow instance gets; null lets the engine choose one. */
  public WorkflowInstanceId getWorkflowInstanceId() {
    return workflowInstanceId;
  }

  public void setWorkflowInstanceId(WorkflowInstanceId workflowInstanceId) {
    this.workflowInstanceId = workflowInstanceId;
  }

  public Map<String, TypedValue> getData() {
    return data;
  }

  /** Returns the value of the data with the given key, or null. */
  public Object getData(String key) {
    TypedValue typedValue = data != null ? data.get(key) : null;
    return typedValue != null ? typedValue.getValue() : null;
  }

  /** Sets the value of the data with the given key; its type is left to the trigger. */
  public void setData(String key, Object value) {
    if (data == null) {
      // triggers remove and replace data while they iterate over its keys
      data = new ConcurrentHashMap<>();
    }
    data.put(key, new TypedValue(value, null));
  }

  public TriggerInstance data(String key, Object value) {
    setData(key, value);
    return this;
  }

  public TriggerInstance data(Map<String, Object> data) {
    if (data != null) {
      for (Map.Entry<String, Object> entry : data.entrySet()) {
        setData(entry.getKey(), entry.getValue());
      }
    }
    return this;
  }

  public void removeData(String key) {
    if (data != null) {
      data.remove(key);
    }
  }

  public Map<String, Object> getTransientData() {
    return transientData;
  }

  public TriggerInstance transientData(String key, Object value) {
    if (transientData == null) {
      transientData = new HashMap<>();
    }
    transientData.put(key, value);
    return this;
  }

  /** Adds the transient data only if the value is not null. */
  public TriggerInstance transientDataOpt(String key, Object value) {
    return value != null ? transientData(key, value) : this;
  }

  /** The event that caused the start, typed as the caller expects it. */
  @SuppressWarnings("unchecked")
  public <T> T getEvent() {
    return (T) event;
  }

  public void setEvent(Object event) {
    this.event = event;
  }
}
