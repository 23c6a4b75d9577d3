/*
 * Builds the "app" admin event recorded when a user account is created in an organization. It also
 * flags whether the user registered themselves rather than being added by someone else.
 */
package com.zenretor.model.admin;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.workflow.api.json.TypeName;

import org.bson.types.ObjectId;

@TypeName("userCreated")
public class UserRegisteredEvent extends AdminEvent {

  /**
   * True for self-registration; otherwise it stays null and is never set to false.
   */
  public Boolean registered;

  public UserRegisteredEvent registered(Boolean registered) {
    this.registered = registered;
    return this;
  }

  /**
   * The organization must be non-null. Either user may be null, and that user's id is then stored
   * as null.
   */
  public static UserRegisteredEvent create(Organization organization, User affectedUser, User actor) {
    UserRegisteredEvent event = new UserRegisteredEvent();

    ObjectId affectedUserId = affectedUser != null ? affectedUser.id : null;
    ObjectId actorId = actor != null ? actor.id : null;
    AdminEvent.initialize(event, "app", organization.id, affectedUserId, actorId);

    // Without an actor, or when the actor created their own account, the event counts as
    // registered. An admin adding someone else leaves registered null, and so does a non-null
    // actor with no affected user.
    if (actor == null || (affectedUser != null && actor.id.equals(affectedUser.id))) {
      event.registered(true);
    }

    return event;
  }
}
