/*
 * Copies an executable workflow into a summary. It turns the string creator id into an ObjectId
 * and reads the commit message from the workflow's properties. The creator user is filled in
 * afterwards: getUserIds yields the creator id, the caller looks up users, and resolve takes the
 * resulting map.
 */
package com.zenretor.controllers.model;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;
import com.zenretor.workflow.api.workflow.Trigger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class ExecutableWorkflowSummary {

  private WorkflowId id;
  private AccessControlList access;
  private LocalDateTime createTime;
  private ObjectId creatorId;
  private User creator;
  private String commitMessage;
  private String description;
  private String name;
  private ObjectId organizationId;
  private String sourceWorkflowId;
  private Trigger trigger;
  
  public ExecutableWorkflowSummary() {
  }

  public ExecutableWorkflowSummary(ExecutableWorkflow workflow) {
    this.id = workflow.getId();
    this.access = AccessControlList.getAccess(workflow);
    this.createTime = workflow.getCreateTime();
    // A null creator id is skipped. A non-null string must be a valid ObjectId hex form, or the
    // ObjectId constructor throws IllegalArgumentException.
    if (workflow.getCreatorId()!=null) {
      this.creatorId = new ObjectId(workflow.getCreatorId());
    }
    // The commitMessage property is cast to String, so a value of another type there throws
    // ClassCastException; a missing one gives null.
    this.commitMessage = (String) workflow.getProperty("commitMessage");
    this.description = workflow.getDescription();
    this.name = workflow.getName();
    this.organizationId = Organization.getOrganizationIdObjectId(workflow);
    this.sourceWorkflowId = workflow.getSourceWorkflowId();
    this.trigger = workflow.getTrigger();
  }

  /**
   * Returns a new set on each call, holding the creator id when it is set and nothing otherwise.
   */
  public Set<ObjectId> getUserIds() {
    Set<ObjectId> userIds = new HashSet<>();
    if (creatorId!=null) userIds.add(creatorId);
    return userIds;
  }

  /**
   * An id missing from the map leaves creator null; the map is only read.
   */
  public void resolve(Map<ObjectId, User> users) {
    if (creatorId!=null) {
      this.creator = users.get(creatorId);
    }
    
  }
  
  public WorkflowId getId() {
    return id;
  }
  public AccessControlList getAccess() {
    return access;
  }
  public LocalDateTime getCreateTime() {
    return createTime;
  }
  public ObjectId getCreatorId() {
    return creatorId;
  }
  public User getCreator() {
    return creator;
  }
  public String getCommitMessage() {
    return commitMessage;
  }
  public String getDescription() {
    return description;
  }
  public String getName() {
    return name;
  }
  public ObjectId getOrganizationId() {
    return organizationId;
  }
  public String getSourceWorkflowId() {
    return sourceWorkflowId;
  }
  public Trigger getTrigger() {
    return trigger;
  }
}
