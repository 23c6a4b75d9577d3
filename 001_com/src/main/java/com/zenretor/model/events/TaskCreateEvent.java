/*
 * Records that a task was created, capturing its assignee, ids, organization and name at
 * construction together with the current time. The one-argument create leaves the actor null,
 * which selects the passive notification wording. hasAttachments is set only through its builder.
 */
package com.zenretor.model.events;

import static com.zenretor.util.I18nUtil.i18n;

import com.zenretor.model.Event;
import com.zenretor.model.Group;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Task;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.util.Time;

import java.util.Map;

import org.bson.types.ObjectId;

@TypeName("taskCreate")
public class TaskCreateEvent extends Event { 
  /**
   * This is the same string as the TypeName annotation; changing one without the other makes them
   * disagree.
   */
  public static final String TYPE = "taskCreate";
  
  public ObjectId assignee;
  public Boolean hasAttachments;

  public TaskCreateEvent() {
  }
  
  public TaskCreateEvent(Task task) {
    this.assignee = task.getAssigneeId();
    this.time = Time.now();
    this.taskId = task.getId();
    this.caseId = task.getCaseId();
    this.organizationId = task.getOrganizationId();
    this.name = task.getName();
  }

  public TaskCreateEvent assignee(ObjectId assignee) {
    this.assignee = assignee;
    return this;
  }
  
  @Override
  public TaskCreateEvent id(ObjectId id) {
    this.id = id;
    return this;
  }

  /**
   * Declared as returning Event, so callers that need the subtype use the two-argument form.
   */
  public static Event create(Task task) {
    return create(task, null);
  }

  public static TaskCreateEvent create(Task task, User actor) {
    return (TaskCreateEvent) new TaskCreateEvent(task)
        .userId(actor != null ? actor.id : null);
  }
  
  public TaskCreateEvent hasAttachments(Boolean hasAttachments) {
    this.hasAttachments = hasAttachments;
    return this;
  }
  
  @Override
  public String getBatchNotificationText(Organization organization, User actor, Case caze, Task task, User recipient, Map<ObjectId, User> usersById, Map<ObjectId, Group> groups) {
    if (actor != null) {
      return i18n("{0} created task ''{1}''", actor.getFullName(), task.getName());
    }
    return i18n("Task ''{0}'' was created", task.getName());
  }
}
