/*
 * Records that a task was aborted, with an actor that may be null. create takes the ids from the
 * task and the organization from its argument. The notification text picks a wording with or
 * without the actor's name.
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

@TypeName("taskCancel")
public class TaskCancelEvent extends Event {

  public static TaskCancelEvent create(ObjectId organizationId, User actor, Task task) {
    return (TaskCancelEvent) new TaskCancelEvent()
      .userId(actor != null ? actor.id : null)
      .time(Time.now())
      .taskId(task.getId())
      .caseId(task.getCaseId())
      .organizationId(organizationId);
  }
  
  @Override
  public String getBatchNotificationText(Organization organization, User actor, Case caze, Task task, User recipient, Map<ObjectId, User> usersById, Map<ObjectId, Group> groups) {
    // A null actor, which create allows, gives the passive wording that names only the task.
    if (actor != null) {
      return i18n("{0} aborted task ''{1}''", actor.getFullName(), task.getName());
    }
    return i18n("Task ''{0}'' was aborted", task.getName());
  }
}
