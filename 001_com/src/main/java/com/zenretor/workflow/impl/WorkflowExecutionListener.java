package com.zenretor.workflow.impl;

import com.zenretor.workflow.impl.workflow.TransitionImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

/**
 * Told about every step of a workflow instance. A false from starting(ActivityInstanceImpl) or
 * transitioning stops that step.
 */
public interface WorkflowExecutionListener {

  /** Before a new workflow instance is stored for the first time. */
  void insert(WorkflowInstanceImpl workflowInstance);

  void starting(WorkflowInstanceImpl workflowInstance);

  /** Returning false means the activity instance is not executed. */
  boolean starting(ActivityInstanceImpl activityInstance);

  void ended(ActivityInstanceImpl activityInstance);

  /** Returning false means the transition is not taken and its target is not started. */
  boolean transitioning(ActivityInstanceImpl from, TransitionImpl transition, ActivityInstanceImpl to);

  void ended(WorkflowInstanceImpl workflowInstance);

  /** Before the changes of a workflow instance are stored. */
  void flush(WorkflowInstanceImpl workflowInstance);

  /** After the lock of a workflow instance was released. */
  void unlocked(WorkflowInstanceImpl workflowInstance);
}
