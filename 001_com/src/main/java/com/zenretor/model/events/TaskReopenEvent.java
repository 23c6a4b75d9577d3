/*
 * Records that a user reopened a task. create stamps the current time, the actor's id and the
 * task's ids. The notification always names the actor.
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

@TypeName("reopen")
public class TaskReopenEvent extends Event {

  /**
   * Both create and getBatchNotificationText dereference the actor, so unlike the cancel and
   * create events, this event does not support a null actor.
   */
  public static TaskReopenEvent create(ObjectId organizationId, User actor, Task task) {
    return (TaskReopenEvent) new TaskReopenEvent()
      .time(Time.now())
      .userId(actor.id)
      .taskId(task.getId())
      .caseId(task.getCaseId())
      .organizationId(organizationId);
  }
  
  @Override
  public String getBatchNotificationText(Organization organization, User actor, Case caze, Task task, User recipient, Map<ObjectId, User> usersById, Map<ObjectId, Group> groups) {
    return i18n("{0} reopened task ''{1}''", actor.getFullName(), task.getName());
  }
}
