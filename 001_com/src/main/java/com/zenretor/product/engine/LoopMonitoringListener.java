/*
 * A workflow execution listener that guards against runaway loops. On each activity start it
 * fetches, or creates, a LoopMonitor kept in the workflow instance's transient properties under
 * "counters", and returns the monitor's verdict. Counts therefore accumulate per workflow
 * instance, and a false verdict is passed back through the starting hook. Its other hooks do
 * nothing.
 */
package com.zenretor.product.engine;

import com.zenretor.Configuration;
import com.zenretor.workflow.impl.WorkflowEngineImpl;
import com.zenretor.workflow.impl.WorkflowExecutionListener;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.configuration.Startable;
import com.zenretor.workflow.impl.workflow.TransitionImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.HashMap;
import java.util.Map;

public class LoopMonitoringListener implements WorkflowExecutionListener, Startable {
  
  /**
   * The default of 50 applies only until start, which replaces it with the configured execution
   * threshold.
   */
  int threshold = 50;
  
  private static final String LOOP_MONITOR_KEY = "counters";

  public LoopMonitoringListener() {
  }
  
  public LoopMonitoringListener(int threshold) {
    this.threshold = threshold;
  }

  /**
   * Reads the threshold from configuration and registers this listener with the workflow engine,
   * so the configured value overrides any value given to the constructor.
   */
  @Override
  public void start(Brewery brewery) {
    Configuration configuration = brewery.get(Configuration.class);
    this.threshold = configuration.getExecutionThreshold();
    WorkflowEngineImpl workflowEngine = brewery.get(WorkflowEngineImpl.class);
    workflowEngine.addWorkflowExecutionListener(this);
  }

  @Override
  public void insert(WorkflowInstanceImpl workflowInstance) {
  }

  @Override
  public void starting(WorkflowInstanceImpl workflowInstance) {
  }

  /**
   * Creates the transient property map if the instance has none, and the monitor if the map lacks
   * one. The threshold is copied into the monitor when it is created. A later setThreshold
   * therefore affects only instances that have no monitor yet.
   */
  @Override
  public boolean starting(ActivityInstanceImpl activityInstance) {
    Map<String,Object> properties = activityInstance.workflowInstance.transientProperties;
    LoopMonitor loopMonitor;
    if (properties==null) {
      properties = new HashMap<>();
      activityInstance.workflowInstance.transientProperties = properties;
    }
    loopMonitor = (LoopMonitor) properties.get(LOOP_MONITOR_KEY);
    if (loopMonitor==null) {
      loopMonitor = new LoopMonitor(threshold);
      properties.put(LOOP_MONITOR_KEY, loopMonitor);
    }
    return loopMonitor.countStart(activityInstance);
  }

  @Override
  public void ended(ActivityInstanceImpl instance) {
  }
  
  @Override
  public boolean transitioning(ActivityInstanceImpl activityInstanceFrom, TransitionImpl transition, ActivityInstanceImpl activityInstanceTo) {
    return true;
  }

  @Override
  public void ended(WorkflowInstanceImpl workflowInstance) {
  }
  
  public int getThreshold() {
    return threshold;
  }
  
  public void setThreshold(int threshold) {
    this.threshold = threshold;
  }

  @Override
  public void flush(WorkflowInstanceImpl workflowInstance) {
  }

  @Override
  public void unlocked(WorkflowInstanceImpl workflowInstance) {
  }
}
