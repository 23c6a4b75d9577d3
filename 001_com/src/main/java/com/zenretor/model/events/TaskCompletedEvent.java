/*
 * Records that a task was completed, optionally with the submitted form, and renders it as
 * notification text. create stamps the task, case, organization and actor ids with the current
 * time; the form is attached separately through form(). getBatchNotificationText asks
 * getButtonValue for the decision chosen on the form and mentions it only when one is found.
 */
package com.zenretor.model.events;

import static com.zenretor.util.I18nUtil.i18n;

import com.zenretor.model.Event;
import com.zenretor.model.Group;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.form.FormInstance;
import com.zenretor.product.form.FormInstanceField;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Task;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.ChoiceType;
import com.zenretor.workflow.impl.util.Time;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

@TypeName("complete")
public class TaskCompletedEvent extends Event {
  
  /**
   * Set only through form(); while it is null, no decision is reported.
   */
  public FormInstance form;

  public TaskCompletedEvent() {
  }
  
  /**
   * The actor may be null here; getBatchNotificationText then uses a generic actor name.
   */
  public static TaskCompletedEvent create(ObjectId organizationId, User actor, Task task) {
    return (TaskCompletedEvent) new TaskCompletedEvent()
        .userId(actor != null ? actor.id : null)
        .time(Time.now())
        .taskId(task.getId())
        .caseId(task.getCaseId())
        .organizationId(organizationId);
  }
  
  public TaskCompletedEvent form(FormInstance form) {
    this.form = form;
    return this;
  }
  
  @Override
  public String getBatchNotificationText(Organization organization, User actor, Case caze, Task task, User recipient, Map<ObjectId, User> usersById, Map<ObjectId, Group> groups) {
    String button = getButtonValue();
    String actorName = actor != null ? actor.getFullName() : i18n("Someone");
    if (button != null) {
      return i18n("{0} completed task ''{1}'' with decision {2}", actorName, task.getName(), button);
    }
    return i18n("{0} completed task ''{1}''", actorName, task.getName());
  }

  private String getButtonValue() {
    List<FormInstanceField> fields = (form != null ? form.getFields() : null);
    if (fields != null && !fields.isEmpty()) {
      // Only the last field is checked. A decision exists when that field is shown as buttons, and
      // its stored value is an option id that the choice type turns into the option's name.
      FormInstanceField lastField = fields.get(fields.size() - 1);
      if (lastField.isDisplayedAsButtons()) {
        ChoiceType type = (ChoiceType) lastField.getType();
        return type.getOptionNameById((String) lastField.getValue());
      }
    }
    return null;
  }
}
