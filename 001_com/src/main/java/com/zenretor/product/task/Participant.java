package com.zenretor.product.task;

import com.zenretor.model.Event;
import com.zenretor.model.User;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

/**
 * A user who took part in a case, with the events of that user in the case.
 */
public class Participant {

  public ObjectId id;
  public List<Event> events;

  // Transient property, optionally loaded.
  public User user;

  public Participant id(ObjectId id) {
    this.id = id;
    return this;
  }

  /** appends the event */
  public Participant event(Event event) {
    if (events==null) {
      events = new ArrayList<>();
    }
    events.add(event);
    return this;
  }

  public ObjectId getId() {
    return id;
  }

  public List<Event> getEvents() {
    return events;
  }

  public void setEvents(List<Event> events) {
    this.events = events;
  }

  public void setUser(User user) {
    this.user = user;
  }
}
