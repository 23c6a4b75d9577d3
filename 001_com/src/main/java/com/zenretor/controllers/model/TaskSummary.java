/*
 * Gives a lighter view of a task for lists, copying its stored fields in one constructor with no
 * further lookups. Unlike TaskDetail it leaves out the assignee group, subtask ids, form and
 * resolved users. The case, source workflow and candidates are not loaded here; callers fill them
 * through the fields or setters after construction. It implements the same task reference and
 * candidate container interfaces as TaskDetail, so code written against those interfaces can take
 * either view.
 */
package com.zenretor.controllers.model;

import com.zenretor.product.acl.CompiledAccessControlList;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.task.CandidateContainer;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Task;
import com.zenretor.product.task.TaskReference;

import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class TaskSummary implements TaskReference, CandidateContainer {

  public ObjectId id;
  public ObjectId organizationId;
  public String name;
  public String description;
  /**
   * Null when the task has no access list; otherwise compiled against the identity ids passed to
   * the constructor.
   */
  public CompiledAccessControlList access;
  
  public LocalDateTime createTime;
  public ObjectId assigneeId;

  public List<ObjectId> candidateIds;
  public List<ObjectId> candidateGroupIds;

  public ObjectId caseId;

  public ObjectId parentId;

  public LocalDateTime dueDate;
  public LocalDateTime lastUpdated;

  public Boolean canceled;
  public Boolean completed;
  
  protected Boolean hasForm;
  protected String sourceWorkflowId;

  /**
   * Starts empty so that a summary has a candidates object before any are loaded through
   * setCandidates.
   */
  public CandidatesDetail candidates = new CandidatesDetail();

  /**
   * Not filled by the constructor; set through setCase or caze, otherwise getCase returns null.
   */
  public Case caze;

  /**
   * Never set in this class; stays null unless callers assign the public field.
   */
  public EditorWorkflow sourceWorkflow;

  public TaskSummary() {
  }

  /**
   * Copies the task's fields one by one; identities are used only to compile the access list.
   */
  public TaskSummary(Task task, Set<ObjectId> identities) {
    this.id = task.getId();
    this.organizationId = task.getOrganizationId();
    this.name = task.getName();
    this.description = task.getDescription();
    if (task.getAccess()!=null) {
      this.access = new CompiledAccessControlList(task.getAccess(), identities);
    }
    this.createTime = task.getCreateTime();
    this.assigneeId = task.getAssigneeId();
    this.candidateIds = task.getCandidateIds();
    this.candidateGroupIds = task.getCandidateGroupIds();
    this.caseId = task.getCaseId();
    this.parentId = task.getParentId();
    this.dueDate = task.getDueDate();
    this.lastUpdated = task.getLastUpdated();
    this.canceled = task.isCanceled();
    this.completed = task.isCompleted();
    this.hasForm = task.hasForm();
    this.sourceWorkflowId = task.getSourceWorkflowId();
  }

  public Case getCase() {
    return caze;
  }

  public void setCase(Case caze) {
    this.caze = caze;
  }

  /**
   * Chainable form of setCase, returning this so that further calls can follow.
   */
  public TaskSummary caze(Case caze) {
    this.caze = caze;
    return this;
  }

  @Override
  public ObjectId getCaseId() {
    return caseId;
  }

  public String getSourceWorkflowId() {
    return sourceWorkflowId;
  }

  public CompiledAccessControlList getAccess() {
    return access;
  }

  @Override
  public ObjectId getId() {
    return id;
  }
  
  @Override
  public ObjectId getOrganizationId() {
    return organizationId;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public LocalDateTime getCreateTime() {
    return createTime;
  }

  public ObjectId getAssigneeId() {
    return assigneeId;
  }

  @Override
  public List<ObjectId> getCandidateIds() {
    return candidateIds;
  }

  @Override
  public List<ObjectId> getCandidateGroupIds() {
    return candidateGroupIds;
  }

  @Override
  public CandidatesDetail getCandidates() {
    return candidates;
  }

  @Override
  public void setCandidates(CandidatesDetail candidates) {
    this.candidates = candidates;
  }

  public ObjectId getParentId() {
    return parentId;
  }

  public LocalDateTime getDueDate() {
    return dueDate;
  }

  public LocalDateTime getLastUpdated() {
    return lastUpdated;
  }

  /**
   * Returns the boxed value as copied from the task, so null is possible; callers needing a plain
   * boolean must handle that.
   */
  public Boolean getCanceled() {
    return canceled;
  }

  public Boolean getCompleted() {
    return completed;
  }

  public Boolean getHasForm() {
    return hasForm;
  }
}
