/*
 * Builds the admin event recording that one user was disabled by another. Both users must be
 * non-null, and the organization slot is left null.
 */
package com.zenretor.model.admin;

import com.zenretor.model.User;
import com.zenretor.workflow.api.json.TypeName;

@TypeName("userDisabled")
public class UserDisabledEvent extends AdminEvent {

  public static UserDisabledEvent create(User userToDisable, User actorThatDisables) {
    UserDisabledEvent event = new UserDisabledEvent();
    AdminEvent.initialize(event, "admin", null, userToDisable.id, actorThatDisables.id);
    return event;
  }
}
