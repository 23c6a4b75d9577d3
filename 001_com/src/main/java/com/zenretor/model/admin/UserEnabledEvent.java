/*
 * Builds the admin event recording that a user was re-enabled by another. Both users must be
 * non-null, and the organization slot is left null.
 */
package com.zenretor.model.admin;

import com.zenretor.model.User;
import com.zenretor.workflow.api.json.TypeName;

@TypeName("userEnabled")
public class UserEnabledEvent extends AdminEvent {

  public static UserEnabledEvent create(User userToEnable, User actorThatReverts) {
    UserEnabledEvent event = new UserEnabledEvent();
    AdminEvent.initialize(event, "admin", null, userToEnable.id, actorThatReverts.id);
    return event;
  }
}
