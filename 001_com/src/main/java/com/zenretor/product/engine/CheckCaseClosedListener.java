/*
 * A workflow execution listener that acts only when a workflow instance is unlocked. It then
 * fetches the case attached to the instance as a transient property and asks the TaskController to
 * update its last-updated time and check whether it should close. Every other hook does nothing,
 * and the boolean hooks return true.
 */
package com.zenretor.product.engine;

import com.zenretor.controllers.TaskController;
import com.zenretor.product.task.Case;
import com.zenretor.workflow.impl.WorkflowEngineImpl;
import com.zenretor.workflow.impl.WorkflowExecutionListener;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.configuration.Startable;
import com.zenretor.workflow.impl.workflow.TransitionImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckCaseClosedListener implements Startable, WorkflowExecutionListener {
  
  public static final Logger log = LoggerFactory.getLogger(CheckCaseClosedListener.class);
  private TaskController taskController;

  public CheckCaseClosedListener() {
  }

  /**
   * Looks up the TaskController and registers this listener with the workflow engine. Because the
   * controller is fetched here, unlocked needs start to have run first.
   */
  @Override
  public void start(Brewery brewery) {
    this.taskController = brewery.get(TaskController.class);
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
   * Returning true here and in transitioning means this listener never vetoes an activity start or
   * a transition.
   */
  @Override
  public boolean starting(ActivityInstanceImpl activityInstance) {
    return true;
  }

  @Override
  public void ended(ActivityInstanceImpl activityInstance) {
  }

  @Override
  public boolean transitioning( ActivityInstanceImpl from, TransitionImpl transition, ActivityInstanceImpl to) {
    return true;
  }

  @Override
  public void ended(WorkflowInstanceImpl workflowInstance) {
  }

  @Override
  public void flush(WorkflowInstanceImpl workflowInstance) {
  }

  /**
   * Instances with no case stored under Case.TRANSIENT_KEY_CASE are only logged at debug level.
   * Those with a case get its last-updated time and close check handled by the controller.
   */
  @Override
  public void unlocked(WorkflowInstanceImpl workflowInstance) {
    Case caze = (Case) workflowInstance.getTransientProperty(Case.TRANSIENT_KEY_CASE);
    if (caze!=null) {
      this.taskController.setLastUpdatedAndCheckClose(caze, workflowInstance);
    } else {
      log.debug("No case in the workflow instance");
    }
  }
}
