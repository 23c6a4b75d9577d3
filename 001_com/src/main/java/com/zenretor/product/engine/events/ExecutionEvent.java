/*
 * Abstract base for engine execution events, holding the ids that place an event in its
 * organization, workflow, workflow instance, activity, case and task, plus the time it happened.
 * Each field has a plain getter and setter and a fluent setter that returns the event, so a
 * builder can chain assignments in one expression. Subclasses add only their event-specific data
 * on top of these fields. Any field may stay null; which ones are filled depends on the event kind
 * and on how it was built.
 */
package com.zenretor.product.engine.events;

import com.zenretor.product.common.Identifiable;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public abstract class ExecutionEvent implements Identifiable {

  /**
   * Seven event classes collected in one array, listed in alphabetical order.
   */
  public static final Class[] SUBCLASSES = {
    ActivityInstanceCompleted.class,
    ActivityInstanceStarted.class,
    CaseUpdated.class,
    TransitionTaken.class,
    VariableUpdated.class,
    WorkflowInstanceCompleted.class,
    WorkflowInstanceStarted.class
  };

  /**
   * Identity of the event itself; no factory method sets it, so it stays null until something
   * assigns it.
   */
  protected ObjectId id;
  protected ObjectId workflowId;
  /**
   * Kept apart from workflowId; when the event is built from a workflow instance, it comes from
   * that workflow's source workflow id.
   */
  protected ObjectId sourceWorkflowId;
  /**
   * Activity-level ids: among the factory methods, only activityStarted and activityCompleted fill
   * this field, activityInstanceId and taskId; workflow-level events leave all three null.
   */
  protected ObjectId activityId;
  protected ObjectId workflowInstanceId;
  protected ObjectId activityInstanceId;
  protected ObjectId caseId;
  protected ObjectId taskId;
  protected ObjectId organizationId;
  protected ObjectId userId;
  /**
   * Local date-time with no zone; the factory stamps it with Time.now() at the moment the event is
   * built.
   */
  protected LocalDateTime time;

  /**
   * getId and setId satisfy Identifiable, so code working through that interface reads and assigns
   * the same id field as the fluent id setter.
   */
  @Override
  public ObjectId getId() {
    return this.id;
  }

  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }

  /**
   * Every fluent setter here returns ExecutionEvent rather than the subclass, so a chain of them
   * loses access to subclass setters such as duration or transitionId, which must be called on a
   * subclass-typed reference.
   */
  public ExecutionEvent id(ObjectId id) {
    this.id = id;
    return this;
  }

  public ObjectId getWorkflowId() {
    return this.workflowId;
  }

  public void setWorkflowId(ObjectId workflowId) {
    this.workflowId = workflowId;
  }

  public ExecutionEvent workflowId(ObjectId workflowId) {
    this.workflowId = workflowId;
    return this;
  }

  public ObjectId getSourceWorkflowId() {
    return this.sourceWorkflowId;
  }

  public void setSourceWorkflowId(ObjectId sourceWorkflowId) {
    this.sourceWorkflowId = sourceWorkflowId;
  }

  public ExecutionEvent sourceWorkflowId(ObjectId sourceWorkflowId) {
    this.sourceWorkflowId = sourceWorkflowId;
    return this;
  }

  public ObjectId getActivityId() {
    return this.activityId;
  }

  public void setActivityId(ObjectId activityId) {
    this.activityId = activityId;
  }

  public ExecutionEvent activityId(ObjectId activityId) {
    this.activityId = activityId;
    return this;
  }

  public ObjectId getWorkflowInstanceId() {
    return this.workflowInstanceId;
  }

  public void setWorkflowInstanceId(ObjectId workflowInstanceId) {
    this.workflowInstanceId = workflowInstanceId;
  }

  public ExecutionEvent workflowInstanceId(ObjectId workflowInstanceId) {
    this.workflowInstanceId = workflowInstanceId;
    return this;
  }

  public ObjectId getActivityInstanceId() {
    return this.activityInstanceId;
  }

  public void setActivityInstanceId(ObjectId activityInstanceId) {
    this.activityInstanceId = activityInstanceId;
  }

  public ExecutionEvent activityInstanceId(ObjectId activityInstanceId) {
    this.activityInstanceId = activityInstanceId;
    return this;
  }

  public ObjectId getCaseId() {
    return this.caseId;
  }

  public void setCaseId(ObjectId caseId) {
    this.caseId = caseId;
  }

  public ExecutionEvent caseId(ObjectId caseId) {
    this.caseId = caseId;
    return this;
  }

  public ObjectId getTaskId() {
    return this.taskId;
  }

  public void setTaskId(ObjectId taskId) {
    this.taskId = taskId;
  }

  public ExecutionEvent taskId(ObjectId taskId) {
    this.taskId = taskId;
    return this;
  }

  public ObjectId getOrganizationId() {
    return this.organizationId;
  }

  public void setOrganizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
  }

  public ExecutionEvent organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }

  public ObjectId getUserId() {
    return this.userId;
  }

  public void setUserId(ObjectId userId) {
    this.userId = userId;
  }

  public ExecutionEvent userId(ObjectId userId) {
    this.userId = userId;
    return this;
  }

  public LocalDateTime getTime() {
    return this.time;
  }

  public void setTime(LocalDateTime time) {
    this.time = time;
  }

  public ExecutionEvent time(LocalDateTime time) {
    this.time = time;
    return this;
  }

}
