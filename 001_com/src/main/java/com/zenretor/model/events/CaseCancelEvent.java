/*
 * Records that a case was aborted, with an optional free-text reason. The event is built through a
 * chain of fluent setters and is stamped with the current time. Its batch notification text names
 * the actor when one is known and appends the reason when one is set.
 */
package com.zenretor.model.events;

import com.zenretor.model.Event;
import com.zenretor.model.Group;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Task;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.util.Time;

import java.util.Map;

import org.bson.types.ObjectId;

@TypeName("caseCancel")
public class CaseCancelEvent extends Event {

  public String reason;

  public CaseCancelEvent() {
  }

  public CaseCancelEvent(String reason) {
    this.reason = reason;
  }

  /**
   * The actor may be null, in which case no user id is stored. The case must be non-null because
   * its id is read.
   */
  public static CaseCancelEvent create(ObjectId organizationId, User actor, Case caze, String reason) {
    CaseCancelEvent event = (CaseCancelEvent) new CaseCancelEvent(reason)
      .userId(actor != null ? actor.id : null)
      .time(Time.now())
      .caseId(caze.getId())
      .organizationId(organizationId)
    ;
    return event;
  }

  @Override
  public String getBatchNotificationText(Organization organization, User relatedUser, Case representationCaze, Task representationTask, User linkedUser, Map<ObjectId, User> allUsers, Map<ObjectId, Group> allGroups) {
    StringBuilder text = new StringBuilder();
    // With no related user, a passive sentence is used so that no name is needed.
    if (relatedUser != null) {
      text.append(I18nUtil.i18n("{0} aborted case ''{1}''", relatedUser.getFullName(), representationCaze.getName()));
    } else {
      text.append(I18nUtil.i18n("Case ''{0}'' was aborted", representationCaze.getName()));
    }
    // The reason is wrapped in typographic quotes after a dash. For example, "Case 'X' was aborted
    // - ‘duplicate’".
    if (reason != null) {
      text.append(" - ‘").append(reason).append("’");
    }
    return text.toString();
  }
}
