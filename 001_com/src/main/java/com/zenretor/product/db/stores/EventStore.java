/*
 * Persists case events in the events collection and answers the timeline queries: by case, by id
 * within an organization and case, through a filtered and paged view, by time span and by type.
 * Inserts also place the event in the request cache. Child events are linked by adding their ids
 * to the parent. sideLoadEmail fills in a case-create event's email from the email store when it
 * is needed.
 */
package com.zenretor.product.db.stores;

import com.zenretor.model.Event;
import com.zenretor.model.events.CaseCreateEvent;
import com.zenretor.mongo.Index;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.util.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class EventStore extends AbstractGenericStore<Event> {
  
  /**
   * Pseudo-type values accepted by findByFilter; each selects a group of event types rather than
   * one stored type, and any other value adds no type filter.
   */
  public static final String PSEUDO_TYPE_COMMENT = "comment";
  public static final String PSEUDO_TYPE_DOCUMENT = "document";
  public static final String PSEUDO_TYPE_FORM = "form";
  
  private static final Set<String> COMMENT_CLASSES;
  static {
    Set<String> temp = new HashSet<>();
    temp.add("commentAdd");
    COMMENT_CLASSES = Collections.unmodifiableSet(temp);
  }

  /**
   * Stored type names that count as document events in the document pseudo-type filter.
   */
  private static final Set<String> DOCUMENT_CLASSES;
  static {
    Set<String> temp = new HashSet<>();
    temp.add("fileAdd");
    temp.add("documentRemove");
    DOCUMENT_CLASSES = Collections.unmodifiableSet(temp);
  }

  public EventStore() {
    super("events");
  }
  
  /**
   * Compound index in the order organization, case, task, newest time first, matching the filters
   * and the descending time sort used by the case queries.
   */
  @Override
  public List<Index> getIndexes() {
    return Lists.of(new Index()
        .ascending(EventFields.ORGANIZATION_ID)
        .ascending(EventFields.CASE_ID)
        .ascending(EventFields.TASK_ID)
        .descending(EventFields.TIME));
  }
  
  protected String getEntityName() {
    return "event";
  }
  
  protected Class<Event> getEntityClass() {
    return Event.class;
  }
  
  public Event insert(Event entity) {
    entity = super.insert(entity);
    RequestContext.cachePut(entity);
    return entity;
  }
  
  public Event addChildEvent(ObjectId parentEventId, ObjectId childEventId) {
    Query query = createQuery(parentEventId);
    Update update = createUpdate();
    // Adding to a set keeps the child id list free of duplicates when the same child is linked
    // twice.
    update.addToSet(EventFields.CHILD_IDS, childEventId);
    return findAndModify("add-child-event", query, update);  
  }
  
  public List<Event> findByCaseId(ObjectId organizationId, ObjectId caseId) {
    // Newest first; ordering by id after time keeps events with equal times in a stable order.
    return findEntities("find-events-caseId", 
        createQuery()
          .equal(EventFields.CASE_ID, caseId)
          .equal(EventFields.ORGANIZATION_ID, organizationId)
          .orderDesc(EventFields.TIME)
          .orderDesc("_id"));
  }
  
  /**
   * caseIds is matched with in, so all events of those cases within the organization are removed
   * by one delete.
   */
  public void deleteByCaseIds(ObjectId organizationId, Collection<ObjectId> caseIds) {
    deleteEntity("delete-events-by-case-ids", 
        createQuery()
          .equal(EventFields.ORGANIZATION_ID, organizationId)
          .in(EventFields.CASE_ID, caseIds));
  }
  
  public void deleteByCaseId(ObjectId caseId) {
    deleteEntity("delete-events-case-id", createQuery()
        .equal(EventFields.CASE_ID, caseId));
  }
  
  /**
   * Returns the event only if it belongs to both the given organization and the given case, so an
   * id from another case yields no match.
   */
  public Event find(ObjectId eventId, ObjectId organizationId, ObjectId caseId) {
    Query query = createQuery(eventId)
        .equal(EventFields.ORGANIZATION_ID, organizationId)
        .equal(EventFields.CASE_ID, caseId);
    return findUnrestricted(query);
  }

  private Event findUnrestricted(Query query) {
    return findEntity("find-case", query, null);
  }

  public void deleteByTaskIds(List<ObjectId> taskIds) {
    Query query = createQuery()
      .in(EventFields.TASK_ID, taskIds);
    deleteEntity("delete-events-by-task-ids", query);
  }
  
  public List<Event> findByFilter(ObjectId organizationId, ObjectId caseId, Collection<ObjectId> taskIds, String pseudoType, boolean includeCaseEvents, boolean ignoreChildren,
      Long offset, Long pagesize, QueryContext ctx) {
    Query query = createQuery();
    if (organizationId!=null) {
      query.organizationId(organizationId);
    }
    if (caseId!=null) {
      query.equal(EventFields.CASE_ID, caseId);
    }
    // A null or empty task list adds no task filter. With includeCaseEvents, both the events of
    // the given tasks and the case-level events that have no task id match; without it, only the
    // listed tasks match.
    if (taskIds!=null && !taskIds.isEmpty()) {
      if (includeCaseEvents) {
        query.or(
          new Query().in(EventFields.TASK_ID, taskIds),
          new Query().doesNotExist(EventFields.TASK_ID));
      } else {
        query.in(EventFields.TASK_ID, taskIds);
      }
    }
    if (pseudoType!=null) {
      switch (pseudoType) {
      case PSEUDO_TYPE_COMMENT: 
        query.equal(EventFields.TYPE, "commentAdd");
        break;
      case PSEUDO_TYPE_DOCUMENT:
        // Document events are the file-add and document-remove types, any event whose form has a
        // field of type fileId, or a case-create event that carries attachments.
        query.or(
          new Query().in(EventFields.TYPE, DOCUMENT_CLASSES),
          new Query().equal("form.fields.type.name", "fileId"),
          new Query().and(
            new Query().equal(EventFields.TYPE, "caseCreate"),
            new Query().equal(EventFields.HAS_ATTACHMENTS, true)
          )
        );
        break;
      case PSEUDO_TYPE_FORM: 
        query.exists(EventFields.FORM);
        break;
      }
    }
    // Child events carry a parent id, so requiring that field to be absent keeps only top-level
    // events.
    if (ignoreChildren) {
      query.doesNotExist(EventFields.PARENT_ID);
    }
    // The count runs before paging, so the context receives the total of all matches; for example,
    // 45 matches with offset 20 and page size 10 report 45 and return at most 10 events.
    if (ctx!=null) {
      ctx.setResultSize(count("count-events", query));
    }
    query.page(offset, pagesize);
    query.orderDesc(EventFields.TIME);
    return findEntities("find-events-filter", query);
  }
  
  public List<Event> findChildren(ObjectId organizationId, Event parentEvent) {
    // A null parent or no child ids returns an empty list without querying; children come back
    // oldest first, unlike the newest-first case queries.
    if (parentEvent==null || parentEvent.childrenIds==null || parentEvent.childrenIds.isEmpty()) {
      return Collections.emptyList();
    } else {
      Query query = createQuery()
        .organizationId(organizationId)
        ._ids(parentEvent.childrenIds)
        .orderAsc(EventFields.TIME);
      return findEntities("find-event-children", query);
    }
  }
  
  public List<Event> findInTimeSpan(ObjectId organizationId, LocalDateTime startTime, LocalDateTime endTime) {
    Query query = createQuery()
      .equal(EventFields.ORGANIZATION_ID, organizationId);
    filterTimespan(query, EventFields.TIME, startTime, endTime);
    return findEntities("find-events-timespan", query);
  }
  
  public List<ObjectId> findDistinctOrganizationIdsInTimeSpan(LocalDateTime startTime, LocalDateTime endTime) {
    Query query = createQuery();
    filterTimespan(query, EventFields.TIME, startTime, endTime);
    return distinct("distinct-event-organization-ids", EventFields.ORGANIZATION_ID, query , ObjectId.class);
  }
  
  public List<ObjectId> findDistinctEmailIdsByCaseId(ObjectId organizationId, ObjectId caseId) {
    Query query = createQuery()
      .organizationId(organizationId)
      .equal(EventFields.CASE_ID, caseId);
    return distinct("distinct-event-email-id", EventFields.EMAIL_ID, query, ObjectId.class);
  }
  
  public List<ObjectId> findDistinctEmailIdsByCaseIds(ObjectId organizationId, List<ObjectId> caseIds) {
    Query query = createQuery()
      .organizationId(organizationId)
      .in(EventFields.CASE_ID, caseIds);
    return distinct("distinct-event-email-id", EventFields.EMAIL_ID, query, ObjectId.class);
  }
  
  public <T extends Event> List<T> findEventByType(ObjectId organizationId, ObjectId caseId, Class<T> clazz) {
    // The class must carry a TypeName annotation; otherwise getAnnotation returns null and the
    // call to value() throws a NullPointerException.
    String type = clazz.getAnnotation(TypeName.class).value();
    Query query = createQuery()
      .organizationId(organizationId)
      .equal(EventFields.CASE_ID, caseId)
      .equal(EventFields.TYPE, type)
      .orderAsc(EventFields.TIME);
      return (List<T>) (List) findEntities("find-events-by-type", query);
  }
  
  public void sideLoadEmail(Event event) {
    if (event==null || !(event instanceof CaseCreateEvent)) {
      return;
    }
    CaseCreateEvent caseCreateEvent = (CaseCreateEvent)event;
    // Loads only when an email id is present and no email is attached yet, so repeated calls do
    // not query the email store again.
    if (caseCreateEvent.emailId != null 
        && caseCreateEvent.email == null) {
      caseCreateEvent.email = resolve(EmailStore.class).findById(caseCreateEvent.emailId);
    }
  }

}
