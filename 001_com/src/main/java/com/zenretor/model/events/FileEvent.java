/*
 * Lets code read the file ids attached to an event without knowing the event's concrete type.
 */
package com.zenretor.model.events;

import java.util.List;

import org.bson.types.ObjectId;

public interface FileEvent {

  /**
   * Implementations may return null when no file is attached.
   */
  List<ObjectId> getFileIds();

}
