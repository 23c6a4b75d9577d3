package com.zenretor.workflow.impl.workflow;

import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.impl.activity.AbstractActivityType;

import java.util.List;
import java.util.Map;

/**
 * A parsed activity with its own activity type instance. Activities that contain activities are
 * scopes: their nested activities start when the activity is executed.
 */
public class ActivityImpl {

  public String id;
  public Activity activity;
  public AbstractActivityType<?> activityType;
  public WorkflowImpl workflow;
  /** The activity this one is nested in, null at the top level of the workflow. */
  public ActivityImpl parent;

  public Map<String,VariableImpl> variables;
  public Map<String,ActivityImpl> activities;
  /** Nested activities without incoming transitions. */
  public List<ActivityImpl> startActivities;

  public List<TransitionImpl> outgoingTransitions;
  /** Taken when no other outgoing transition is. */
  public TransitionImpl defaultTransition;

  /** Inputs bound to one value. */
  public Map<String,BindingImpl<Object>> inputBindings;
  /** Inputs bound to a list of values. */
  public Map<String,List<BindingImpl<Object>>> inputBindingLists;

  public AbstractActivityType<?> getActivityType() {
    return activityType;
  }

  /**
   * Looks in this activity's variables, then in the enclosing activities and the workflow.
   */
  public VariableImpl findVariableByIdRecursive(String variableId) {
    VariableImpl variable = variables != null ? variables.get(variableId) : null;
    if (variable != null) {
      return variable;
    }
    if (parent != null) {
      return parent.findVariableByIdRecursive(variableId);
    }
    return workflow != null ? workflow.findVariableByIdRecursive(variableId) : null;
  }

  @Override
  public String toString() {
    return id;
  }
}
