/*
 * A workflow execution listener that keeps an ExecutionEventStore but leaves every hook empty. Its
 * boolean hooks return true, so it never blocks an activity start or a transition.
 */
package com.zenretor.product.engine;

import com.zenretor.product.db.stores.ExecutionEventStore;
import com.zenretor.workflow.impl.WorkflowExecutionListener;
import com.zenretor.workflow.impl.workflow.TransitionImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

public class ExecutionEventListener implements WorkflowExecutionListener {
  
  private ExecutionEventStore eventStore;
  
  /**
   * The store is kept in a field. None of the hooks shown read it.
   */
  public ExecutionEventListener(ExecutionEventStore eventStore) {
    this.eventStore = eventStore;
  }

  @Override
  public void insert(WorkflowInstanceImpl workflowInstance) {
  }

  @Override
  public void starting( WorkflowInstanceImpl workflowInstance) {
  }

  /**
   * Returning true lets every activity start, and the transitioning hook below likewise allows
   * every transition.
   */
  @Override
  public boolean starting(ActivityInstanceImpl activityInstance) {
    return true;
  }

  @Override
  public void ended(ActivityInstanceImpl activityInstance) {
  }

  @Override
  public boolean transitioning(ActivityInstanceImpl activityInstanceFrom, TransitionImpl transition, ActivityInstanceImpl activityInstanceTo) {
    return true;
  }

  @Override
  public void ended(WorkflowInstanceImpl workflowInstance) {
  }

  @Override
  public void flush(WorkflowInstanceImpl workflowInstance) {
  }

  @Override
  public void unlocked(WorkflowInstanceImpl workflowInstance) {
  }

}
