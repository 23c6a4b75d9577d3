package com.zenretor.workflow.impl.workflow;

import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.Extensible;
import com.zenretor.workflow.impl.activity.AbstractTriggerImpl;

import java.util.List;
import java.util.Map;

/**
 * A parsed workflow, ready to run. Its properties start as a copy of the API workflow's.
 */
public class WorkflowImpl extends Extensible {

  public WorkflowId id;
  public String sourceWorkflowId;
  public AbstractWorkflow workflow;
  public AbstractTriggerImpl<?> trigger;

  public Map<String,VariableImpl> variables;
  public Map<String,ActivityImpl> activities;
  /** Top level activities without incoming transitions. */
  public List<ActivityImpl> startActivities;

  public WorkflowId getId() {
    return id;
  }

  public String getSourceWorkflowId() {
    return sourceWorkflowId;
  }

  public AbstractWorkflow getWorkflow() {
    return workflow;
  }

  public Map<String,ActivityImpl> getActivities() {
    return activities;
  }

  /** The workflow is the outermost scope, so only its own variables are searched. */
  public VariableImpl findVariableByIdRecursive(String variableId) {
    return variables != null ? variables.get(variableId) : null;
  }

  @Override
  public String toString() {
    return id != null ? id.getInternal() : String.valueOf(sourceWorkflowId);
  }
}
