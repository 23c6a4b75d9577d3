/*
 * Carries the data of a calendar-event workflow step: the attendees as ObjectIds and as e-mail
 * addresses, the entries rejected as invalid, the summary, the event id from Google, and the start
 * and end times. It extends ProcessEvent and can be built from an ActivityInstanceImpl or with no
 * arguments. Each value has a getter, a setter and a fluent method that returns this, so calls can
 * be chained. The list fields start as null; the add methods create a list on first use, so
 * callers can add entries without setting a list first.
 */
package com.zenretor.product.integration.google.events;

import com.zenretor.model.events.ProcessEvent;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/**
 * Ties this class to the type name googleAddCalendarEvent, which is used instead of the class name
 * where events are typed.
 */
@TypeName("googleAddCalendarEvent")
public class GoogleCalendarEvent extends ProcessEvent {
  
  private List<ObjectId> attendeeIds;
  private List<String> emailAttendees;
  /**
   * Starts as null, but the two setters for it turn a null argument into an empty list, so it is
   * non-null after either of them runs.
   */
  private List<String> invalidAttendees;
  private String calendarEventSummary;
  private String googleEventId;
  private LocalDateTime startDate;
  private LocalDateTime endDate;

  public GoogleCalendarEvent() {
  }

  public GoogleCalendarEvent(ActivityInstanceImpl activityInstance) {
    super(activityInstance);
  }

  public String getCalendarEventSummary() {
    return calendarEventSummary;
  }

  public void setCalendarEventSummary(String calendarEventSummary) {
    this.calendarEventSummary = calendarEventSummary;
  }

  public GoogleCalendarEvent calendarEventSummary(String calendarEventSummary) {
    this.calendarEventSummary = calendarEventSummary;
    return this;
  }

  public List<ObjectId> getAttendeeIds() {
    return attendeeIds;
  }

  public void setAttendeeIds(List<ObjectId> attendeeIds) {
    this.attendeeIds = attendeeIds;
  }

  /**
   * Writes the same field as setAttendeeIds, replacing the whole list, including any ids added
   * earlier with addAttendeeId.
   */
  public GoogleCalendarEvent attendees(List<ObjectId> attendees) {
    this.attendeeIds = attendees;
    return this;
  }
  
  public LocalDateTime getStartDate() {
    return startDate;
  }

  public void setStartDate(LocalDateTime startDate) {
    this.startDate = startDate;
  }

  public GoogleCalendarEvent startDate(LocalDateTime startDate) {
    this.startDate = startDate;
    return this;
  }

  public LocalDateTime getEndDate() {
    return endDate;
  }

  public void setEndDate(LocalDateTime endDate) {
    this.endDate = endDate;
  }

  public GoogleCalendarEvent endDate(LocalDateTime endDate) {
    this.endDate = endDate;
    return this;
  }

  public String getGoogleEventId() {
    return googleEventId;
  }

  public void setGoogleEventId(String googleEventId) {
    this.googleEventId = googleEventId;
  }

  /**
   * The argument is stored as the event id and replaces any earlier value.
   */
  public GoogleCalendarEvent googleEventId(String googleCalendarId) {
    this.googleEventId = googleCalendarId;
    return this;
  }
  
  public List<String> getInvalidAttendees() {
    return invalidAttendees;
  }

  /**
   * A null argument becomes a new empty list, so getInvalidAttendees returns a list, not null,
   * after this call.
   */
  public void setInvalidAttendees(List<String> invalidAttendees) {
    if (invalidAttendees == null) {
      invalidAttendees = new ArrayList<String>();
    }
    
    this.invalidAttendees = invalidAttendees;
  }

  public GoogleCalendarEvent invalidAttendees(List<String> invalidAttendees) {
    if (invalidAttendees == null) {
      invalidAttendees = new ArrayList<String>();
    }
    
    this.invalidAttendees = invalidAttendees;
    return this;
  }
  
  /**
   * Creates the list if no setter or earlier add has done so; the same entry can be added twice,
   * since a plain list keeps duplicates.
   */
  public void addInvalidAttendee(String invalidAttendee) {
    if (invalidAttendees == null) {
      invalidAttendees = new ArrayList<String>();
    }

    invalidAttendees.add(invalidAttendee);
  }
 
  /**
   * Works like addInvalidAttendee but returns this for chaining; setAttendeeIds(null) clears the
   * list, and the next add starts a new one.
   */
  public GoogleCalendarEvent addAttendeeId(ObjectId id) {
    if (attendeeIds == null) {
      attendeeIds = new ArrayList<>();
    }
    attendeeIds.add(id);
    return this;
  }
	  
  public List<String> getEmailAttendees() {
    return emailAttendees;
  }

  public void setEmailAttendees(List<String> emailAttendees) {
    this.emailAttendees = emailAttendees;
  }

  public GoogleCalendarEvent emailAttendees(List<String> emailAttendees) {
    this.emailAttendees = emailAttendees;
    return this;
  }

  /**
   * Same lazy creation as addAttendeeId, applied to the e-mail list.
   */
  public GoogleCalendarEvent addEmailAttendee(String email) {
    if (emailAttendees == null) {
    	emailAttendees = new ArrayList<>();
    }
    emailAttendees.add(email);
    return this;
  }
}
