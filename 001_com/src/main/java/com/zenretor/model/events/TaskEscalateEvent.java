/*
 * Records that a task was escalated, either to one assignee or to lists of candidate users and
 * groups, and renders it as notification text. The task-based constructor sets the task, case and
 * organization ids and the current time, and the fluent setters add the targets.
 * collectIdentityIds gathers the ids for loading, and resolve then fills assignee, candidates and
 * candidateGroups from the loaded maps. getBatchNotificationText names the assignee or falls back
 * to a generic candidates message.
 */
package com.zenretor.model.events;

import static com.zenretor.util.I18nUtil.i18n;

import com.zenretor.model.Event;
import com.zenretor.model.Group;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Task;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.util.Lists;
import com.zenretor.workflow.impl.util.Time;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

@TypeName("escalate")
public class TaskEscalateEvent extends Event {
  public ObjectId assigneeId;
  public User assignee;
  /**
   * resolve rebuilds candidates from these ids whenever the list is non-null, replacing any value
   * set through candidates().
   */
  public List<ObjectId> candidateIds;
  public List<User> candidates;
  public List<ObjectId> candidateGroupIds;
  public List<Group> candidateGroups;

  public TaskEscalateEvent() {
  }

  /**
   * Leaves every target null, so without a setter call the event reads as escalated to several
   * candidates.
   */
  public TaskEscalateEvent(ObjectId organizationId, Task task) {
    this.taskId = task.getId();
    this.caseId = task.getCaseId();
    this.organizationId = organizationId;
    this.time = Time.now();
  }

  public TaskEscalateEvent assigneeId(ObjectId assigneeId) {
    this.assigneeId = assigneeId;
    return this;
  }
  
  public TaskEscalateEvent assignee(User assignee) {
    this.assignee = assignee;
    return this;
  }
  
  public TaskEscalateEvent candidateIds(List<ObjectId> candidateIds) {
    this.candidateIds = candidateIds;
    return this;
  }
  
  public TaskEscalateEvent candidates(List<User> candidates) {
    this.candidates = candidates;
    return this;
  }
  
  public TaskEscalateEvent candidateGroupIds(List<ObjectId> candidateGroupIds) {
    this.candidateGroupIds = candidateGroupIds;
    return this;
  }
  
  public TaskEscalateEvent candidateGroups(List<Group> candidateGroups) {
    this.candidateGroups = candidateGroups;
    return this;
  }
  
  @Override
  public void collectIdentityIds(List<ObjectId> userIds, List<ObjectId> groupIds) {
    super.collectIdentityIds(userIds, groupIds);
    // The assignee id and candidate ids are collected so resolve can find their users in the map.
    Lists.collect(userIds, assigneeId);
    Lists.collect(userIds, candidateIds);
    Lists.collect(groupIds, candidateGroupIds);
  }
  
  @Override
  public void resolve(Dependencies dependencies, Map<ObjectId, Task> taskMap, Map<ObjectId, User> userMap, Map<ObjectId, Group> groupMap) {
    super.resolve(dependencies, taskMap, userMap, groupMap);
    if (assigneeId != null) {
      assignee = userMap.get(assigneeId);
    }
    if (candidateIds != null) {
      // Ids missing from the map are dropped: for ids [a, b, c] with only a and c loaded, the
      // result holds two users in that order.
      candidates = candidateIds.stream().map(userMap::get)
          .filter(Objects::nonNull).collect(Collectors.toList());
    }
    if (candidateGroupIds != null) {
      candidateGroups = candidateGroupIds.stream()
          .map(groupMap::get)
          .filter(Objects::nonNull)
          .collect(Collectors.toList());
    }
  }
  
  @Override
  public String getBatchNotificationText(Organization organization, User actor, Case caze, Task task, User recipient, Map<ObjectId, User> usersById, Map<ObjectId, Group> groups) {
    // A set assignee id takes precedence. The candidate lists are not consulted for the text; only
    // whether assigneeId is null matters.
    if (assigneeId != null) {
      User assignee = usersById.get(assigneeId);
      return i18n("Task ''{0}'' was escalated to {1}", task.getName(), assignee.getFullName());
    }
    return i18n("Task ''{0}'' was escalated to several candidates.", task.getName());
  }
}
