/*
 * Records that a task was given to a user, a group or nobody, and turns that into notification
 * text. create copies the task's assignee and group ids, the task, case and organization ids, the
 * actor's id and the current time. collectIdentityIds then reports the ids so a caller can load
 * users and groups, and resolve fills the assignee and assigneeGroup fields from the resulting
 * maps. getBatchNotificationText works from the ids alone, looking them up in the maps it is given
 * rather than reading the resolved fields.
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

import org.bson.types.ObjectId;

@TypeName("assign")
public class TaskAssignEvent extends Event {
  /**
   * Filled only by resolve, and stays null when the id is null or is not in the user map.
   */
  public User assignee;
  public Group assigneeGroup;
  public ObjectId assigneeId;
  public ObjectId assigneeGroupId;
  
  /**
   * Both assignee ids are copied from the task, so a task with neither set yields an event that
   * reads as an unassignment; the organization id is also taken from the task.
   */
  public static TaskAssignEvent create(ObjectId organizationId, User actor, Task task) {
    return (TaskAssignEvent) new TaskAssignEvent()
        .assigneeId(task.getAssigneeId())
        .assigneeGroupId(task.getAssigneeGroupId())
        .taskId(task.getId())
        .caseId(task.getCaseId())
        .userId(actor.id)
        .organizationId(task.getOrganizationId())
        .time(Time.now());
  }
  
  @Override
  public void collectIdentityIds(List<ObjectId> userIds, List<ObjectId> groupIds) {
    super.collectIdentityIds(userIds, groupIds);
    // The assignee ids go into the same lists the superclass call filled, so one lookup covers
    // every identity the event refers to.
    Lists.collect(userIds, assigneeId);
    Lists.collect(groupIds, assigneeGroupId);
  }
  
  @Override
  public void resolve(Dependencies dependencies, Map<ObjectId, Task> taskMap, Map<ObjectId, User> userMap, Map<ObjectId, Group> groupMap) {
    super.resolve(dependencies, taskMap, userMap, groupMap);
    // The null checks leave a resolved field untouched when its id was never set.
    if (assigneeId!=null) {
      assignee = userMap.get(assigneeId);
    }
    if (assigneeGroupId!=null) {
      assigneeGroup = groupMap.get(assigneeGroupId);
    }
  }

  public TaskAssignEvent assigneeId(ObjectId assigneeId) {
    this.assigneeId = assigneeId;
    return this;
  }

  public TaskAssignEvent assigneeGroupId(ObjectId assigneeGroupId) {
    this.assigneeGroupId = assigneeGroupId;
    return this;
  }
  
  @Override
  public String getBatchNotificationText(Organization organization, User actor, Case caze, Task task, User recipient, Map<ObjectId, User> usersById, Map<ObjectId, Group> groups) {
    // A user id wins over a group id; a set id whose user is no longer found reads as
    // assigned to an unknown user.
    if (assigneeId != null) {
      User assignee = usersById.get(assigneeId);
      if (assignee != null) {
        return i18n("{0} assigned task ''{1}'' to {2}", actor.getFullName(), task.getName(), assignee.getFullName());
      }
      return i18n("{0} assigned task ''{1}'' to {2}", actor.getFullName(), task.getName(), i18n("unknown user"));
    }
    if (assigneeGroupId != null) {
      Group assigneeGroup = groups.get(assigneeGroupId);
      String groupName;
      if (assigneeGroup != null) {
        groupName = assigneeGroup.getName();
      }
      else {
        groupName = i18n("unknown group");
      }
      return i18n("{0} assigned task ''{1}'' to {2}", actor.getFullName(), task.getName(), groupName);
    }
    // Neither id is set, meaning the task was unassigned.
    return i18n("{0} unassigned task ''{1}''", actor.getFullName(), task.getName());
  }
  
  public ObjectId getAssigneeId() {
    return assigneeId;
  }

  public ObjectId getAssigneeGroupId() {
    return assigneeGroupId;
  }
}
