package com.zenretor.workflow.impl.workflowinstance;

import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.json.JsonIgnore;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.impl.WorkflowExecutionListener;
import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflow.TransitionImpl;
import com.zenretor.workflow.impl.workflow.VariableImpl;
import com.zenretor.workflow.impl.workflow.WorkflowImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One run of a workflow. Synchronous activities execute as soon as they start; asynchronous ones
 * wait in the asynchronous work until the engine runs it. Transient properties, locked workflow
 * instances and unlock listeners live only as long as this object and are never stored.
 */
public class WorkflowInstanceImpl extends ScopeInstanceImpl {

  private static final Logger log = LoggerFactory.getLogger(WorkflowInstanceImpl.class);

  public static final String END_STATE_CANCELED = "canceled";

  public WorkflowInstanceId id;
  public WorkflowId workflowId;
  /** Set when a sub-process activity of another workflow instance started this one. */
  public WorkflowInstanceId callingWorkflowInstanceId;
  public String callingActivityInstanceId;

  @JsonIgnore
  public Map<String,Object> transientProperties;
  /** Other workflow instances locked for this one, by their id; stored and unlocked with it. */
  @JsonIgnore
  public Map<String,WorkflowInstanceImpl> lockedWorkflowInstances;
  @JsonIgnore
  public List<UnlockListener> unlockListeners;
  @JsonIgnore
  protected LinkedList<ActivityInstanceImpl> asyncWork;

  public WorkflowInstanceImpl() {
  }

  /**
   * A new instance of the workflow with the declared variables set to their default values; it
   * starts running with start().
   */
  public WorkflowInstanceImpl(Dependencies dependencies, WorkflowImpl workflow, WorkflowInstanceId id) {
    this.dependencies = dependencies;
    this.workflow = workflow;
    this.workflowId = workflow.id;
    this.id = id;
    setStartNow();
    createVariableInstances();
  }

  public WorkflowInstanceId getId() {
    return id;
  }

  @Override
  public WorkflowInstanceImpl getWorkflowInstance() {
    return this;
  }

  @Override
  protected List<ActivityImpl> getStartActivities() {
    return workflow.startActivities;
  }

  @Override
  protected Map<String,ActivityImpl> getScopeActivities() {
    return workflow.activities;
  }

  @Override
  protected Map<String,VariableImpl> getVariables() {
    return workflow.variables;
  }

  /**
   * Tells the listeners and starts the activities without incoming transitions. Runs until every
   * path waits, ends or reaches an asynchronous activity.
   */
  public void start() {
    for (WorkflowExecutionListener listener : getListeners()) {
      listener.starting(this);
    }
    startScope();
  }

  /** Nothing is open any more, so the workflow instance ends and a calling instance is told. */
  @Override
  protected void activityInstancesEnded() {
    setEnd(Time.now());
    for (WorkflowExecutionListener listener : getListeners()) {
      listener.ended(this);
    }
    if (callingWorkflowInstanceId != null) {
      WorkflowInstanceImpl callingWorkflowInstance = getLockedWorkflowInstance(callingWorkflowInstanceId);
      ActivityInstanceImpl callingActivityInstance = callingWorkflowInstance != null ? callingWorkflowInstance.findActivityInstance(callingActivityInstanceId) : null;
      if (callingActivityInstance != null) {
        callingActivityInstance.activity.activityType.calledWorkflowInstanceEnded(callingActivityInstance, this);
      } else {
        log.warn("Calling activity instance " + callingActivityInstanceId + " of workflow instance " + callingWorkflowInstanceId + " not found for ended workflow instance " + id);
      }
    }
  }

  /**
   * Ends all open activity instances and the workflow instance without taking transitions, then
   * stores and unlocks it.
   */
  public void cancel() {
    if (!isEnded()) {
      if (activityInstances != null) {
        for (ActivityInstanceImpl activityInstance : activityInstances) {
          if (!activityInstance.isEnded()) {
            activityInstance.end(ActivityInstanceImpl.END_STATE_CANCELED);
          }
        }
      }
      setEnd(Time.now());
      endState = END_STATE_CANCELED;
      for (WorkflowExecutionListener listener : getListeners()) {
        listener.ended(this);
      }
    }
    if (asyncWork != null) {
      asyncWork.clear();
    }
    getEngine().flushAndUnlock(this);
  }

  protected void addAsyncWork(ActivityInstanceImpl activityInstance) {
    if (asyncWork == null) {
      asyncWork = new LinkedList<>();
    }
    asyncWork.add(activityInstance);
  }

  /** True when asynchronous activity instances wait for executeAsyncWork(). */
  public boolean hasAsyncWork() {
    return asyncWork != null && !asyncWork.isEmpty();
  }

  /**
   * Executes the waiting asynchronous activity instances, including the ones they lead to. The
   * engine calls this outside the request that started them.
   */
  public void executeAsyncWork() {
    while (hasAsyncWork()) {
      asyncWork.removeFirst().execute();
    }
  }

  /**
   * The locked workflow instance with the id. One that this instance does not hold yet is locked
   * now and kept with the others.
   */
  public WorkflowInstanceImpl getLockedWorkflowInstance(WorkflowInstanceId workflowInstanceId) {
    WorkflowInstanceImpl lockedWorkflowInstance = lockedWorkflowInstances != null ? lockedWorkflowInstances.get(workflowInstanceId.getInternal()) : null;
    if (lockedWorkflowInstance == null) {
      lockedWorkflowInstance = getEngine().lockWorkflowInstanceWithRetry(workflowInstanceId);
      if (lockedWorkflowInstance != null) {
        addLockedWorkflowInstance(lockedWorkflowInstance);
      }
    }
    return lockedWorkflowInstance;
  }

  public void addLockedWorkflowInstance(WorkflowInstanceImpl lockedWorkflowInstance) {
    if (lockedWorkflowInstances == null) {
      lockedWorkflowInstances = new LinkedHashMap<>();
    }
    lockedWorkflowInstances.put(lockedWorkflowInstance.id.getInternal(), lockedWorkflowInstance);
  }

  public void addUnlockListener(UnlockListener unlockListener) {
    if (unlockListeners == null) {
      unlockListeners = new ArrayList<>();
    }
    unlockListeners.add(unlockListener);
  }

  public Object getTransientProperty(String key) {
    return transientProperties != null ? transientProperties.get(key) : null;
  }

  public void setTransientProperty(String key, Object value) {
    if (transientProperties == null) {
      transientProperties = new HashMap<>();
    }
    transientProperties.put(key, value);
  }

  /**
   * Sets the links that are not stored after this instance was loaded: the parsed workflow, the
   * dependencies and, for all activity and variable instances, their parents and definitions.
   */
  public void resolveReferences(WorkflowImpl workflow, Dependencies dependencies) {
    resolveReferences(null, workflow, dependencies);
  }

  protected boolean notifyStarting(ActivityInstanceImpl activityInstance) {
    for (WorkflowExecutionListener listener : getListeners()) {
      if (!listener.starting(activityInstance)) {
        return false;
      }
    }
    return true;
  }

  protected boolean notifyTransitioning(ActivityInstanceImpl from, TransitionImpl transition, ActivityInstanceImpl to) {
    for (WorkflowExecutionListener listener : getListeners()) {
      if (!listener.transitioning(from, transition, to)) {
        return false;
      }
    }
    return true;
  }

  protected void notifyEnded(ActivityInstanceImpl activityInstance) {
    for (WorkflowExecutionListener listener : getListeners()) {
      listener.ended(activityInstance);
    }
  }

  protected List<WorkflowExecutionListener> getListeners() {
    Engine engine = dependencies != null ? getEngine() : null;
    List<WorkflowExecutionListener> listeners = engine != null ? engine.getWorkflowExecutionListeners() : null;
    return listeners != null ? listeners : Collections.emptyList();
  }

  protected Engine getEngine() {
    return dependencies.get(Engine.class);
  }

  @Override
  public String toString() {
    return id != null ? id.getInternal() : "new instance of " + workflow;
  }

  /**
   * What workflow instances need from the workflow engine, found in the dependencies.
   */
  public interface Engine {

    List<WorkflowExecutionListener> getWorkflowExecutionListeners();

    /** Returns the locked workflow instance, or null when it does not exist. */
    WorkflowInstanceImpl lockWorkflowInstanceWithRetry(WorkflowInstanceId workflowInstanceId);

    /** Stores the workflow instance and the ones it holds locked, then releases their locks. */
    void flushAndUnlock(WorkflowInstanceImpl workflowInstance);
  }
}
