/*
 * Collects the file ids and the email ids referenced by a collection of events, returning an empty
 * set for null input.
 */
package com.zenretor.business;

import com.zenretor.model.Event;
import com.zenretor.model.events.EmailEvent;
import com.zenretor.model.events.FileEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

public class Events {
  
  /**
   * Unions the file id lists of all FileEvents and skips events whose list is null; ids shared
   * across events appear once.
   */
  public static Set<ObjectId> extractFileIds(Collection<Event> events) {
    Set<ObjectId> ids = new HashSet<>();

    if (events != null) {
        events.stream()
                .filter(e -> e instanceof FileEvent)
                .map(e -> ((FileEvent)e).getFileIds())
                .filter(list -> list != null)
                .forEach(list -> ids.addAll(list));
    }

    return ids;
  }

  /**
   * Takes one email id from each EmailEvent and drops null ids.
   */
  public static Set<ObjectId> extractMailIds(Collection<Event> events) {
    if (events != null) {
      return events.stream()
        .filter(e -> e instanceof EmailEvent)
        .map(e -> ((EmailEvent)e).getEmailId())
        .filter(id -> id != null)
        .collect(Collectors.toSet());
    }

    return new HashSet<>();
  }

}
