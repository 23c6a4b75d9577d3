/*
 * Builds execution events for workflow and activity lifecycle steps, taken transitions and case
 * field changes. Each public method creates the concrete event subclass and fills the shared
 * context through one of the private initializeEvent overloads. It then sets any event-specific
 * data and returns the result typed as ExecutionEvent. The overloads are layered: the
 * workflow-level one sets ids and time, and the activity-level one calls it and then adds
 * activity, activity instance and task ids. The factory holds no state, and none of its methods
 * set the event's own id.
 */
package com.zenretor.product.engine.events;

import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import org.bson.types.ObjectId;

public class ExecutionEventFactory {
  
  /**
   * Sets workflow-level context and stamps the time with Time.now(), so each event carries its own
   * creation time; activity fields are left untouched.
   */
  private void initializeEvent(ExecutionEvent executionEvent, ObjectId organizationId, ObjectId userId, ObjectId workflowId, ObjectId workflowSourceId, ObjectId workflowInstanceId, ObjectId caseId) {
    executionEvent
      .workflowId(workflowId)
      .sourceWorkflowId(workflowSourceId)
      .workflowInstanceId(workflowInstanceId)
      .organizationId(organizationId)
      .userId(userId)
      .caseId(caseId)
      .time(Time.now());
  }
  
  /**
   * Runs the workflow-level overload first, so time and shared ids are in place before the
   * activity ids are added.
   */
  private void initializeEvent(ExecutionEvent executionEvent, ObjectId organizationId, ObjectId userId, ObjectId workflowId, ObjectId workflowSourceId, ObjectId workflowInstanceId, ObjectId caseId, ObjectId activityId, ObjectId activityInstanceId, ObjectId taskId) {
    this.initializeEvent(executionEvent, organizationId, userId, workflowId, workflowSourceId, workflowInstanceId, caseId);
    executionEvent
      .activityId(activityId)
      .activityInstanceId(activityInstanceId)
      .taskId(taskId);
  }
  
  /**
   * Derives the ids from a running instance: the workflow and instance ids are converted from
   * their internal form into ObjectIds, while organization, user and case are passed as null. If
   * getWorkflow() or getId() returns null, a NullPointerException is thrown before any field is
   * set.
   */
  private void initializeEvent(ExecutionEvent executionEvent, WorkflowInstanceImpl workflowInstance) {
    this.initializeEvent (executionEvent,
                          null,
                          null,
                          new ObjectId(workflowInstance.getWorkflow().getId().getInternal()),
                          new ObjectId(workflowInstance.getWorkflow().getSourceWorkflowId()),
                          new ObjectId(workflowInstance.getId().getInternal()),
                          null);
  }
  
  /**
   * Start event built straight from a workflow instance, so organization, user and case stay
   * unset.
   */
  public ExecutionEvent workflowStarted(WorkflowInstanceImpl workflowInstance) {
    ExecutionEvent executionEvent = new WorkflowInstanceStarted();
    this.initializeEvent(executionEvent, workflowInstance);
    return executionEvent;
  }
  
  /**
   * Same event type as the overload above, but every context id is taken from the caller as given.
   */
  public ExecutionEvent workflowStarted(ObjectId organizationId, ObjectId userId, ObjectId workflowId, ObjectId workflowSourceId, ObjectId workflowInstanceId, ObjectId caseId) {
    ExecutionEvent executionEvent = new WorkflowInstanceStarted();
    this.initializeEvent(executionEvent, organizationId, userId, workflowId, workflowSourceId, workflowInstanceId, caseId);
    return executionEvent;
  }

  public ExecutionEvent workflowCompleted(ObjectId organizationId, ObjectId userId, ObjectId workflowId, ObjectId workflowSourceId, ObjectId workflowInstanceId, ObjectId caseId, long duration) {
    // The variable is typed as the subclass so duration can still be set after the base-type
    // chain; the long argument is boxed into the Long field.
    WorkflowInstanceCompleted executionEvent = new WorkflowInstanceCompleted();
    this.initializeEvent(executionEvent, organizationId, userId, workflowId, workflowSourceId, workflowInstanceId, caseId);
    executionEvent.duration(duration);
    return executionEvent;
  }
  
  public ExecutionEvent activityStarted(ObjectId organizationId, ObjectId userId, ObjectId workflowId, ObjectId workflowSourceId, ObjectId workflowInstanceId, ObjectId caseId, ObjectId activityId, ObjectId activityInstanceId, ObjectId taskId) {
    ExecutionEvent executionEvent = new ActivityInstanceStarted();
    this.initializeEvent(executionEvent, organizationId, userId, workflowId, workflowSourceId, workflowInstanceId, caseId, activityId, activityInstanceId, taskId);
    return executionEvent;
  }

  /**
   * Works like workflowCompleted but goes through the activity-level overload, so the activity,
   * activity instance and task ids are also set.
   */
  public ExecutionEvent activityCompleted(ObjectId organizationId, ObjectId userId, ObjectId workflowId, ObjectId workflowSourceId, ObjectId workflowInstanceId, ObjectId caseId, ObjectId activityId, ObjectId activityInstanceId, ObjectId taskId, long duration) {
    ActivityInstanceCompleted executionEvent = new ActivityInstanceCompleted();
    this.initializeEvent(executionEvent, organizationId, userId, workflowId, workflowSourceId, workflowInstanceId, caseId, activityId, activityInstanceId, taskId);
    executionEvent.duration(duration);
    return executionEvent;
  }
  
  /**
   * Sets workflow-level context only: no activity ids are filled, and the transition id goes into
   * its own field.
   */
  public ExecutionEvent transitionTaken(ObjectId organizationId, ObjectId userId, ObjectId workflowId, ObjectId workflowSourceId, ObjectId workflowInstanceId, ObjectId caseId, ObjectId transitionId) {
    TransitionTaken executionEvent = new TransitionTaken();
    this.initializeEvent(executionEvent, organizationId, userId, workflowId, workflowSourceId, workflowInstanceId, caseId);
    executionEvent.transitionId(transitionId);
    return executionEvent;
  }

  /**
   * Records a changed field name and its value on a CaseUpdated event; the value is stored as the
   * given object, with no conversion here.
   */
  public ExecutionEvent caseUpdated(ObjectId organizationId, ObjectId userId, ObjectId workflowId, ObjectId workflowSourceId, ObjectId workflowInstanceId, ObjectId caseId, String field, Object value) {
    CaseUpdated executionEvent = new CaseUpdated();
    this.initializeEvent(executionEvent, organizationId, userId, workflowId, workflowSourceId, workflowInstanceId, caseId);
    executionEvent.field(field).value(value);
    return executionEvent;
  }
  
}
