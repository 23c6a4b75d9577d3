/*
 * Detailed view of one case, built by copying a Case's fields and compiling its access list for a
 * given organization and actor. The constructor leaves related data such as the creator, task
 * details, users and source workflow null. Callers attach that data afterwards through setters or
 * addTask. The getters for id and name satisfy CaseReference, and static helpers build a case's
 * web link from the organization's base URL.
 */
package com.zenretor.controllers.model;

import com.zenretor.Configuration;
import com.zenretor.Zenretor;
import com.zenretor.model.Event;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.acl.CompiledAccessControlList;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.CaseReference;
import com.zenretor.product.task.Participant;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class CaseDetail implements CaseReference {

  public static String getLink(Case caze, Organization organization, Configuration configuration) {
    return getLink(caze.getId(), organization, configuration);
  }

  /**
   * The link is the base URL, then /case/, then the id's string form. A base URL B and id X give
   * B/case/X, and no separator is added beyond that slash.
   */
  public static String getLink(ObjectId caseId, Organization organization, Configuration configuration) {
    return Zenretor.getBaseUrl(organization, configuration)+"/case/"+caseId;
  }

  /**
   * The public fields mirror values copied from a Case. Most of the protected fields below are
   * filled by the caller after construction.
   */
  public ObjectId id;
  public ObjectId organizationId;
  public String name;
  public String description;
  public Integer caseNumber;
  public ObjectId creatorId;
  public LocalDateTime createTime;
  public LocalDateTime closeTime;
  public LocalDateTime dueDate;
  public Long priority;
  public List<Participant> participants;
  public List<ObjectId> taskIds;
  public LocalDateTime lastUpdated;
  public Boolean canceled;
  public Boolean closed;
  public String sourceWorkflowId;
  protected CompiledAccessControlList access;
  protected User creator;
  protected List<TaskDetail> tasks;
  protected List<Event> events;
  protected List<User> users;
  protected EditorWorkflow sourceWorkflow;

  /**
   * Leaves every field null, so callers populate the public fields directly.
   */
  public CaseDetail() {
  }

  /**
   * organization and actor are used only to compile the access list. Every other field is copied
   * straight from aCase.
   */
  public CaseDetail(Case aCase, Organization organization, User actor) {
    this.id = aCase.getId();
    this.organizationId = aCase.getOrganizationId();
    this.name = aCase.getName();
    this.description = aCase.getDescription();
    this.caseNumber = aCase.caseNumber;
    // When the case has no access list, access stays null instead of holding an empty compiled
    // list, so readers of getAccess must handle null.
    if (aCase.getAccess() != null) {
      this.access = new CompiledAccessControlList(aCase.getAccess(), organization, actor);
    }
    this.creatorId = aCase.getCreatorId();
    this.createTime = aCase.getCreateTime();
    this.closeTime = aCase.getCloseTime();
    this.dueDate = aCase.getDueDate();
    this.priority = aCase.getPriority();
    this.participants = aCase.getParticipants();
    this.taskIds = aCase.getTaskIds();
    this.lastUpdated = aCase.getLastUpdated();
    this.canceled = aCase.isCanceled();
    this.closed = aCase.isClosed();
    this.sourceWorkflowId = aCase.getSourceWorkflowId();
  }

  public List<TaskDetail> getTasks() {
    return tasks;
  }

  public void setTasks(List<TaskDetail> tasks) {
    this.tasks = tasks;
  }

  /**
   * Creates the task list on first use. This lets addTask work on an instance built by either
   * constructor, even though tasks starts null.
   */
  public void addTask(TaskDetail task) {
    if (tasks == null) {
      tasks = new ArrayList<>();
    }
    tasks.add(task);
  }

  public User getCreator() {
    return creator;
  }

  public void setCreator(User creator) {
    this.creator = creator;
  }

  public List<User> getUsers() {
    return users;
  }
  public void setUsers(List<User> users) {
    this.users = users;
  }
  public EditorWorkflow getSourceWorkflow() {
    return sourceWorkflow;
  }
  public void setSourceWorkflow(EditorWorkflow sourceWorkflow) {
    this.sourceWorkflow = sourceWorkflow;
  }
  @Override
  public ObjectId getId() {
    return id;
  }
  public ObjectId getOrganizationId() {
    return organizationId;
  }
  @Override
  public String getName() {
    return name;
  }
  /**
   * The fluent setters name, description, dueDate and priority return this for chaining.
   */
  public CaseDetail name(String name) {
    this.name = name;
    return this;
  }
  public String getDescription() {
    return description;
  }
  public CaseDetail description(String description) {
    this.description = description;
    return this;
  }
  public Integer getCaseNumber() {
    return caseNumber;
  }
  public CompiledAccessControlList getAccess() {
    return access;
  }
  public List<Event> getEvents() {
    return events;
  }
  public ObjectId getCreatorId() {
    return creatorId;
  }
  public LocalDateTime getCreateTime() {
    return createTime;
  }
  public LocalDateTime getCloseTime() {
    return closeTime;
  }
  public LocalDateTime getDueDate() {
    return dueDate;
  }
  public CaseDetail dueDate(LocalDateTime dueDate) {
    this.dueDate = dueDate;
    return this;
  }
  public Long getPriority() {
    return priority;
  }
  public CaseDetail priority(Long priority) {
    this.priority = priority;
    return this;
  }
  public List<Participant> getParticipants() {
    return participants;
  }
  public List<ObjectId> getTaskIds() {
    return taskIds;
  }

  /**
   * Replaces the id list copied from the case. The tasks list is not updated to match.
   */
  public void setTaskIds(List<ObjectId> taskIds) {
    this.taskIds = taskIds;
  }

  public LocalDateTime getLastUpdated() {
    return lastUpdated;
  }
  /**
   * The Boolean flags may be null when the case never set them. The NotNull variants collapse null
   * to false, e.g. canceled null gives isCanceledNotNull false.
   */
  public Boolean isCanceled() {
    return canceled;
  }
  public boolean isCanceledNotNull() {
    return Boolean.TRUE.equals(canceled);
  }
  public Boolean isClosed() {
    return closed;
  }
  public boolean isClosedNotNull() {
    return Boolean.TRUE.equals(closed);
  }
  public String getSourceWorkflowId() {
    return sourceWorkflowId;
  }
}
