/*
 * Compact row view of a case for list display: a few scalar fields copied from a Case, plus groups
 * of open and completed tasks, per-column values and the resolved creator. The Case constructor
 * sets only the scalar fields and an empty values list. The task groups and the creator are
 * attached later through fluent setters that return this.
 */
package com.zenretor.controllers.model;

import com.zenretor.model.User;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.CaseReference;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class CaseSummary implements CaseReference {
  
  /**
   * These fields are protected and exposed through getters and same-named fluent setters.
   * closeTime has no setter and is set only by the Case constructor.
   */
  protected ObjectId id;
  protected String name;
  protected ObjectId creatorId;
  protected LocalDateTime createTime;
  protected LocalDateTime closeTime;
  protected LocalDateTime dueDate;
  protected Boolean canceled;
  protected Long priority;
  protected Boolean closed;
  
  public List<TaskGroup> tasksCompleted;
  public List<TaskGroup> tasksOpen;
  public List<CaseValue> values;
  
  protected User creator;
  
  @Deprecated
  public ExecutableWorkflow workflow;

  
  /**
   * Leaves every field null, including values, so value() has to create the list lazily.
   */
  public CaseSummary() {
  }
  
  public CaseSummary(Case casse) {
    this.id = casse.getId();
    this.name = casse.getName();
    this.creatorId = casse.getCreatorId();
    this.createTime = casse.getCreateTime();
    this.closeTime = casse.getCloseTime();
    this.dueDate = casse.getDueDate();
    this.priority = casse.getPriority();
    this.canceled = casse.isCanceled();
    this.closed = casse.isClosed();
    // Starts values empty so that value() can append without a null check. tasksCompleted,
    // tasksOpen and creator remain null.
    this.values = new ArrayList<>();
  }

  @Override
  public ObjectId getId() {
    return id;
  }

  public CaseSummary id(ObjectId id) {
    this.id = id;
    return this;
  }

  @Override
  public String getName() {
    return name;
  }

  public CaseSummary name(String name) {
    this.name = name;
    return this;
  }

  public ObjectId getCreatorId() {
    return creatorId;
  }

  public CaseSummary creatorId(ObjectId creatorId) {
    this.creatorId = creatorId;
    return this;
  }

  public LocalDateTime getCreateTime() {
    return createTime;
  }

  public CaseSummary createTime(LocalDateTime createTime) {
    this.createTime = createTime;
    return this;
  }

  public LocalDateTime getDueDate() {
    return dueDate;
  }

  public CaseSummary dueDate(LocalDateTime dueDate) {
    this.dueDate = dueDate;
    return this;
  }

  public Boolean isCanceled() {
    return canceled;
  }

  public CaseSummary canceled(Boolean canceled) {
    this.canceled = canceled;
    return this;
  }

  public Boolean isClosed() {
    return closed;
  }

  public CaseSummary closed(Boolean closed) {
    this.closed = closed;
    return this;
  }

  public List<TaskGroup> getTasksCompleted() {
    return tasksCompleted;
  }

  public CaseSummary tasksCompleted(List<TaskGroup> tasksCompleted) {
    this.tasksCompleted = tasksCompleted;
    return this;
  }

  public List<TaskGroup> getTasksOpen() {
    return tasksOpen;
  }

  public CaseSummary tasksOpen(List<TaskGroup> tasksOpen) {
    this.tasksOpen = tasksOpen;
    return this;
  }

  public List<CaseValue> getValues() {
    return values;
  }

  /**
   * Replaces the whole list. A later value() call appends to this same list object.
   */
  public CaseSummary values(List<CaseValue> values) {
    this.values = values;
    return this;
  }

  /**
   * Appends one value and creates the list first when it is null, e.g. after values(null) or the
   * no-argument constructor.
   */
  public CaseSummary value(CaseValue value) {
    if (values==null) {
      this.values = new ArrayList<>();
    }
    this.values.add(value);
    return this;
  }

  public User getCreator() {
    return creator;
  }

  public CaseSummary creator(User creator) {
    this.creator = creator;
    return this;
  }

  public Long getPriority() {
    return priority;
  }

  public CaseSummary priority(Long priority) {
    this.priority = priority;
    return this;
  }

  public LocalDateTime getCloseTime() {
    return closeTime;
  }

}
