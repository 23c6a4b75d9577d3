/*
 * Records that a case was closed. The event carries only a time, a case id and an organization id,
 * with no user, so its notification text is always passive.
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

@TypeName("caseClose")
public class CaseCloseEvent extends Event {

  /**
   * Unlike the other case events, it takes no actor, so the user id stays unset.
   */
  public static CaseCloseEvent create(ObjectId organizationId, ObjectId caseId) {
    CaseCloseEvent event = (CaseCloseEvent) new CaseCloseEvent()
      .time(Time.now())
      .caseId(caseId)
      .organizationId(organizationId)
    ;
    return event;
  }

	@Override
  public String getBatchNotificationText(Organization organization, User relatedUser, Case representationCaze, Task representationTask, User linkedUser, Map<ObjectId, User> allUsers, Map<ObjectId, Group> allGroups) {
    // The representation case must be non-null because its name goes into the text.
    return I18nUtil.i18n("Case ''{0}'' was closed", representationCaze.getName());
  }
}
