/*
 * Lets code read the email id linked to an event without knowing the event's concrete type.
 */
package com.zenretor.model.events;

import org.bson.types.ObjectId;

public interface EmailEvent {
  
  /**
   * May return null when the event has no email.
   */
  ObjectId getEmailId();
  
}
