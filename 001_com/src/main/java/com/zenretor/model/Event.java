/*
 * Carries the fields that every event shares: which case, task, user and organization it concerns,
 * when it happened, and how it nests under a parent event. Ids are set directly. The user and task
 * objects are filled afterwards by resolve from lookup maps. Subclasses may override the hook
 * methods (validate, preCreate, postCreate, getParticipants, getBatchNotificationText and
 * collectIdentityIds), whose base versions are no-ops or minimal defaults. strip builds a reduced
 * copy of the same class. COMPARATOR_TIME_ASCENDING orders events by time, then by id.
 */
package com.zenretor.model;

import com.zenretor.document.TransformToDocumentEvent;
import com.zenretor.model.events.CaseCancelEvent;
import com.zenretor.model.events.CaseCloseEvent;
import com.zenretor.model.events.CaseCreateEvent;
import com.zenretor.model.events.CommentAddEvent;
import com.zenretor.model.events.DmnDecisionEvaluatedEvent;
import com.zenretor.model.events.DmnDecisionNotEvaluableEvent;
import com.zenretor.model.events.DocumentAddEvent;
import com.zenretor.model.events.DocumentRemoveEvent;
import com.zenretor.model.events.ExclusiveGatewayAutoEvent;
import com.zenretor.model.events.ExecutionAbortedEvent;
import com.zenretor.model.events.IntermediateTimerContinueEvent;
import com.zenretor.model.events.IntermediateTimerScheduleEvent;
import com.zenretor.model.events.JavaScriptEvent;
import com.zenretor.model.events.ProcessEvent;
import com.zenretor.model.events.SendEmailEvent;
import com.zenretor.model.events.ServiceNotConfiguredEvent;
import com.zenretor.model.events.SubProcessCompleteEvent;
import com.zenretor.model.events.SubProcessCreateEvent;
import com.zenretor.model.events.TaskAssignEvent;
import com.zenretor.model.events.TaskCancelEvent;
import com.zenretor.model.events.TaskCompletedEvent;
import com.zenretor.model.events.TaskCreateEvent;
import com.zenretor.model.events.TaskEscalateEvent;
import com.zenretor.model.events.TaskReopenEvent;
import com.zenretor.product.common.Identifiable;
import com.zenretor.product.integration.box.BoxFileUploadEvent;
import com.zenretor.product.integration.google.events.GoogleCalendarEvent;
import com.zenretor.product.integration.google.events.GoogleCloudPrintEvent;
import com.zenretor.product.integration.google.events.GoogleFileUploadEvent;
import com.zenretor.product.integration.google.events.GoogleSheetsEvent;
import com.zenretor.product.integration.salesforce.events.SalesforceDeleteEvent;
import com.zenretor.product.integration.salesforce.events.SalesforceReadEvent;
import com.zenretor.product.integration.salesforce.events.SalesforceUpdateEvent;
import com.zenretor.product.integration.salesforce.events.SalesforceWriteEvent;
import com.zenretor.product.integration.zapier.event.ZapierEvent;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Task;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.impl.exceptions.HttpMappedException;
import com.zenretor.workflow.impl.util.Lists;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the data retrieved for an event in the journal.
 * More specific types of events are the subclasses listed in SUBCLASSES.
 */
public class Event implements Identifiable {
  /**
   * Used only by strip.
   */
  private static final Logger log = LoggerFactory.getLogger(Event.class);
  /** known event subclasses */
  public final static Class[] SUBCLASSES = {
      BoxFileUploadEvent.class,

      SubProcessCreateEvent.class,
      SubProcessCompleteEvent.class,

      CaseCancelEvent.class, 
      CaseCloseEvent.class, 
      CaseCreateEvent.class, 
      
      CommentAddEvent.class, 
      TransformToDocumentEvent.class, 
      DocumentAddEvent.class, 
      DocumentRemoveEvent.class, 

      ExclusiveGatewayAutoEvent.class, 
      ExecutionAbortedEvent.class,

      GoogleCalendarEvent.class, 
      GoogleFileUploadEvent.class, 
      GoogleSheetsEvent.class,
      GoogleCloudPrintEvent.class, 
      
      IntermediateTimerContinueEvent.class, 
      IntermediateTimerScheduleEvent.class, 
      JavaScriptEvent.class, 

      ProcessEvent.class, 
      
      SalesforceReadEvent.class, 
      SalesforceWriteEvent.class, 
      SalesforceDeleteEvent.class, 
      SalesforceUpdateEvent.class, 
      SendEmailEvent.class, 
      ServiceNotConfiguredEvent.class, 
      
      TaskCancelEvent.class, 
      TaskAssignEvent.class, 
      TaskCompletedEvent.class, 
      TaskCreateEvent.class, 
      TaskEscalateEvent.class, 
      TaskReopenEvent.class,

      ZapierEvent.class,

      DmnDecisionEvaluatedEvent.class,
      DmnDecisionNotEvaluableEvent.class
  };
  /**
   * Compares by milliseconds and breaks ties with the ObjectId, so distinct events with equal
   * times still get a fixed order. Both events need a non-null time, and on a tie a non-null id,
   * or a NullPointerException is thrown.
   */
  public static final Comparator<Event> COMPARATOR_TIME_ASCENDING = new Comparator<Event>() {
    @Override
    public int compare(Event e1, Event e2) {
      // The same instance returns 0 without reading any field.
      if (e1 == e2) {
        return 0;
      }
      // Subtracting as long keeps times far apart from overflowing; toDate reads the LocalDateTime
      // in the JVM's default time zone.
      long timeDifference = e1.time.toDate().getTime() - e2.time.toDate().getTime();
      if (timeDifference != 0) {
        // signum reduces the gap to -1 or 1: 1000 ms against 2500 ms gives -1500, which is
        // returned as -1.
        return Long.signum(timeDifference);
      }
      // ObjectId comparison orders ids by their bytes, which begin with a creation timestamp.
      return e1.id.compareTo(e2.id);
    }
  };

  public ObjectId id;
  public ObjectId caseId;
  public String name;
  public ObjectId organizationId;
  /**
   * Object form of taskId, filled by resolve; user and userId pair up the same way.
   */
  public Task task;
  public ObjectId taskId;
  public LocalDateTime time;
  public User user;
  public ObjectId userId;
  /**
   * parentId and childrenIds link events into a tree; children is set only through children(...).
   */
  public ObjectId parentId;
  public List<ObjectId> childrenIds;
  public List<Event> children;

  public Event id(ObjectId id) {
    this.id = id;
    return this;
  }
  public ObjectId getId() {
    return id;
  }
  public void setId(ObjectId id) {
    this.id = id;
  }
  public Event caseId(ObjectId caseId) {
    this.caseId = caseId;
    return this;
  }
  public ObjectId getCaseId() {
    return caseId;
  }
  public Event name(String name) {
    this.name = name;
    return this;
  }
  public Event organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }
  public Event task(Task task) {
    this.task = task;
    return this;
  }
  public Event taskId(ObjectId taskId) {
    this.taskId = taskId;
    return this;
  }
  public Event time(LocalDateTime time) {
    this.time = time;
    return this;
  }
  public Event user(User user) {
    this.user = user;
    return this;
  }
  public Event userId(ObjectId userId) {
    this.userId = userId;
    return this;
  }
  /** associates an event with a parent event */
  public Event parentId(ObjectId parentEventId) {
    this.parentId = parentEventId;
    return this;
  }
  /** associates an event with its child events */
  public Event childrenIds(List<ObjectId> childEventIds) {
    this.childrenIds = childEventIds;
    return this;
  }
  public Event children(List<Event> childEvents) {
    this.children = childEvents;
    return this;
  }

  /**
   * Adds only this event's userId. groupIds stays untouched in this base version, and subclasses
   * that reference more identities can override it.
   */
  public void collectIdentityIds(List<ObjectId> userIds, List<ObjectId> groupIds) {
    Lists.collect(userIds, userId);
  }

  /** initialize transient objects within this event based on the ids looked up in the given maps. */
  public void resolve(Dependencies dependencies, Map<ObjectId,Task> taskMap, Map<ObjectId,User> userMap, Map<ObjectId,Group> groupMap) {
    // Plain map lookups, so an id absent from a map leaves the field null. This base version reads
    // neither dependencies nor groupMap.
    this.user = userMap.get(this.userId);
    this.task = taskMap.get(this.taskId);
  }

  public String getBatchNotificationText(
      Organization organization,
      User actor,
      Case caze,
      Task task,
      User recipient,
      Map<ObjectId, User> usersById,
      Map<ObjectId, Group> groups
  ) {
    // Base events produce no batch notification text, so callers receive null unless a subclass
    // overrides this.
    return null;
  }

  /** Throw an exception here if the event contains invalid data. */
  public void validate() throws HttpMappedException {
  }

  /** Returns participants who are affected by this event from a security perspective.
   * By default this is only the user who caused the event.
   */
  public Set<ObjectId> getParticipants(Organization organization) {
    // Builds a fresh mutable set on each call. A null userId yields an empty set, and the base
    // version does not consult organization.
    Set<ObjectId> participants = new HashSet<>();
    if (userId != null) {
      participants.add(userId);
    }
    return participants;
  }

  /** called before the event is saved. */
  public void preCreate(
      Organization organization,
      User actor,
      Case caze) {
    // noop by default
  }

  /** called after the event was created. */
  public void postCreate(
      Dependencies dependencies,
      Organization organization,
      User actor,
      Case caze
  ) {
    // noop by default
  }

  /** Returns a new event of the same class that only keeps id, name, time, userId and taskId. */
  public Event strip() {
    log.debug("Copying and stripping event for participant.");
    try {
      // Reflective creation needs an accessible no-argument constructor on the concrete subclass.
      // caseId, organizationId, the parent and child links and any subclass fields keep whatever
      // that constructor sets.
      return (Event) getClass().newInstance()
        .id(this.id)
        .name(this.name)
        .time(this.time)
        .userId(this.userId)
        .taskId(this.taskId);
    } catch(InstantiationException | IllegalAccessException e) {
      // Both reflection failures are rethrown unchecked, so callers of strip see a
      // RuntimeException with the cause attached.
      log.error("Through stripping the event, the original event could not be copied.");
      throw new RuntimeException("Could not copy event through stripping.", e);
    }
  }

}
