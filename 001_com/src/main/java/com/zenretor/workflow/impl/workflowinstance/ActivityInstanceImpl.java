package com.zenretor.workflow.impl.workflowinstance;

import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.activities.ExclusiveGateway;
import com.zenretor.workflow.api.json.JsonIgnore;
import com.zenretor.workflow.api.model.TypedValue;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.types.ListType;
import com.zenretor.workflow.impl.data.DataTypeImpl;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflow.BindingImpl;
import com.zenretor.workflow.impl.workflow.TransitionImpl;
import com.zenretor.workflow.impl.workflow.VariableImpl;
import com.zenretor.workflow.impl.workflow.WorkflowImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One execution of an activity. Its activity type executes it and then moves it on along the
 * outgoing transitions with onwards(), or ends it without transitions with
 * endAndPropagateToParent(). A wait state stays open until a message continues it.
 */
public class ActivityInstanceImpl extends ScopeInstanceImpl {

  private static final Logger log = LoggerFactory.getLogger(ActivityInstanceImpl.class);

  public static final String END_STATE_STOPPED = "stopped";
  public static final String END_STATE_CANCELED = "canceled";

  public String id;
  public String activityId;
  /** Set while this activity instance waits for a workflow instance it started. */
  public WorkflowInstanceId calledWorkflowInstanceId;

  @JsonIgnore
  public ActivityImpl activity;
  @JsonIgnore
  public WorkflowInstanceImpl workflowInstance;

  public String getId() {
    return id;
  }

  public ActivityImpl getActivity() {
    return activity;
  }

  @Override
  public WorkflowInstanceImpl getWorkflowInstance() {
    return workflowInstance;
  }

  public void setCalledWorkflowInstanceId(WorkflowInstanceId calledWorkflowInstanceId) {
    this.calledWorkflowInstanceId = calledWorkflowInstanceId;
  }

  @Override
  protected List<ActivityImpl> getStartActivities() {
    return activity.startActivities;
  }

  @Override
  protected Map<String,ActivityImpl> getScopeActivities() {
    return activity.activities;
  }

  @Override
  protected Map<String,VariableImpl> getVariables() {
    return activity.variables;
  }

  /** The nested activities have all ended, so this activity moves on. */
  @Override
  protected void activityInstancesEnded() {
    onwards();
  }

  /**
   * Asks the listeners, then executes the activity right away or, for an asynchronous activity
   * type, leaves it to the workflow instance's asynchronous work.
   */
  protected void start() {
    setStartNow();
    if (!workflowInstance.notifyStarting(this)) {
      log.debug("Start of activity instance " + id + " (" + activityId + ") stopped by a listener");
      setEnd(start);
      endState = END_STATE_STOPPED;
      return;
    }
    if (activity.activityType.isAsync(this)) {
      workflowInstance.addAsyncWork(this);
    } else {
      execute();
    }
  }

  protected void execute() {
    if (isEnded()) {
      return;
    }
    activity.activityType.execute(this);
  }

  /**
   * Ends this activity instance and starts the targets of the outgoing transitions that are
   * taken. Without any, the enclosing scope ends when nothing else is open in it.
   */
  public void onwards() {
    if (isEnded()) {
      log.debug("Activity instance " + id + " (" + activityId + ") has already ended");
      return;
    }
    end(null);
    List<ActivityInstanceImpl> targets = new ArrayList<>();
    for (TransitionImpl transition : findTransitionsToTake()) {
      ActivityInstanceImpl target = parent.createActivityInstance(transition.to);
      if (workflowInstance.notifyTransitioning(this, transition, target)) {
        parent.addActivityInstance(target);
        targets.add(target);
      }
    }
    // All targets are in the scope before the first one runs, so none of them sees an empty scope.
    for (ActivityInstanceImpl target : targets) {
      target.start();
    }
    parent.checkActivityInstancesEnded();
  }

  /** Ends this activity instance without taking transitions. */
  public void endAndPropagateToParent() {
    if (isEnded()) {
      return;
    }
    end(null);
    parent.checkActivityInstancesEnded();
  }

  /**
   * The outgoing transitions whose conditions hold, apart from the default transition, which is
   * only taken when no other is. An exclusive gateway takes the first one only.
   */
  protected List<TransitionImpl> findTransitionsToTake() {
    List<TransitionImpl> transitions = new ArrayList<>();
    if (activity.outgoingTransitions != null) {
      boolean exclusive = activity.activity instanceof ExclusiveGateway;
      for (TransitionImpl transition : activity.outgoingTransitions) {
        if (transition != activity.defaultTransition && transition.isTakenFrom(this)) {
          transitions.add(transition);
          if (exclusive) {
            break;
          }
        }
      }
    }
    if (transitions.isEmpty() && activity.defaultTransition != null) {
      transitions.add(activity.defaultTransition);
    }
    return transitions;
  }

  /** Ends the nested activity instances that are still open, then this one. */
  protected void end(String endState) {
    if (activityInstances != null) {
      for (ActivityInstanceImpl nested : activityInstances) {
        if (!nested.isEnded()) {
          nested.end(endState);
        }
      }
    }
    setEnd(Time.now());
    this.endState = endState;
    workflowInstance.notifyEnded(this);
  }

  /**
   * The values of the activity's inputs with their API types. A list input gets a list type of
   * the first binding's type.
   */
  public Map<String,TypedValue> getInputValues() {
    Map<String,TypedValue> inputValues = new LinkedHashMap<>();
    if (activity.inputBindings != null) {
      for (Map.Entry<String,BindingImpl<Object>> input : activity.inputBindings.entrySet()) {
        TypedValueImpl typedValue = getTypedValue(input.getValue());
        DataTypeImpl<?> type = typedValue != null && typedValue.type != null ? typedValue.type : input.getValue().type;
        inputValues.put(input.getKey(), new TypedValue(typedValue != null ? typedValue.value : null, type != null ? type.serialize() : null));
      }
    }
    if (activity.inputBindingLists != null) {
      for (Map.Entry<String,List<BindingImpl<Object>>> input : activity.inputBindingLists.entrySet()) {
        List<BindingImpl<Object>> bindings = input.getValue();
        DataTypeImpl<?> elementType = bindings != null && !bindings.isEmpty() && bindings.get(0) != null ? bindings.get(0).type : null;
        DataType type = elementType != null ? new ListType(elementType.serialize()) : null;
        inputValues.put(input.getKey(), new TypedValue(getValues(bindings), type));
      }
    }
    return inputValues;
  }

  @Override
  protected void resolveReferences(ScopeInstanceImpl parent, WorkflowImpl workflow, Dependencies dependencies) {
    this.workflowInstance = parent.getWorkflowInstance();
    Map<String,ActivityImpl> activities = parent.getScopeActivities();
    this.activity = activities != null ? activities.get(activityId) : null;
    if (activity == null) {
      throw new IllegalStateException("Activity '" + activityId + "' of activity instance " + id + " is not in workflow " + workflow);
    }
    super.resolveReferences(parent, workflow, dependencies);
  }

  @Override
  public String toString() {
    return id + "(" + activityId + ")";
  }
}
