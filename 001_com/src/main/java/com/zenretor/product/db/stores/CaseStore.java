/*
 * Stores cases in the "cases" collection, mostly scoped by organization and, for view and edit
 * lookups, by the actor's access levels. Lookups build a Query and go through findEntity,
 * findEntities, distinct, count or aggregate, each tagged with a description string; writes go
 * through update or findAndModifyEntity. Participants are an embedded array, and each participant
 * has its own events array, so adding or removing an event takes two updates keyed by the
 * participant id. Summary and task-summary reads return trimmed field sets, and the case-info
 * report groups cases by source workflow and joins the groups with editor workflows loaded from
 * EditorWorkflowStore.
 */
package com.zenretor.product.db.stores;

import com.zenretor.business.Cases;
import com.zenretor.controllers.model.TaskSummary;
import com.zenretor.model.CaseInfo;
import com.zenretor.model.Event;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.mongo.Index;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.acl.AccessIdentity;
import com.zenretor.product.db.Aggregation;
import com.zenretor.product.db.Fields;
import com.zenretor.product.db.Grouping;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.Projection;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Participant;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.BasicQueryUtil;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.impl.util.Lists;
import com.zenretor.workflow.impl.util.Time;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

public class CaseStore extends AbstractGenericStore<Case> {

  public CaseStore() {
    super("cases");
  }

  @Override
  public List<Index> getIndexes() {
    // The compound index orders organization, source workflow and closed flag, then lastUpdated
    // descending, so a query that fixes a leading run of these fields and sorts by most recent
    // update can be served by it.
    return Lists.of(
      new Index()
        .ascending("organizationId")
        .ascending("sourceWorkflowId")
        .ascending("closed")
        .descending("lastUpdated")
    );
  }

  @Override
  protected String getEntityName() {
    return "cases";
  }

  @Override
  protected Class<Case> getEntityClass() {
    return Case.class;
  }

  @Override
  public boolean isAccessibleFromReporting() {
    return true;
  }

  @SuppressWarnings("unchecked")
  public Patch createPatch(Case original, PatchUpdate<Case> patchUpdate) {
    Query query = new Query()
            ._id(original.getId());

    Patch patch = new Patch(mongoMapper, patchUpdate.jsonUpdates, original, query);
    patchUpdate.updates.applyPatches(patch);
    return patch;
  }

  /**
   * Closing touches only closed and closeTime; the query has no organization filter, and the case
   * returned by the findAndModify is discarded.
   */
  public void close(ObjectId caseId) {
    Query caseQuery = new Query()._id(caseId);
    Update update = new Update()
                          .set("closed", true)
                          .set("closeTime", Time.now().toDate());
    updateCase(caseQuery, update);
  }

  /**
   * Scopes the lookup to the organization but applies no access-level check.
   */
  public Case find(ObjectId caseId, ObjectId organizationId) {
    Query query = createQuery(caseId)
                    .equal("organizationId", organizationId);
    return findUnrestricted(query);
  }

  /**
   * A null id gives null; otherwise the internal id string is parsed as an ObjectId, which throws
   * IllegalArgumentException if it is not a valid ObjectId hex string.
   */
  public Case find(WorkflowInstanceId id) {
    if (id==null) {
      return null;
    }
    return findUnrestricted(new Query().equal("workflowInstanceId", new ObjectId(id.getInternal())));
  }

  public List<Case> findByIds(List<ObjectId> caseIds) {
    Query query = createQuery()
      ._ids(caseIds);

    return findCases("find-cases", query, null);
  }

  public Case findForView(ObjectId caseId) {
    RequestContext requestContext = RequestContext.current();
    // Organization and user come from the current request, so this overload only works inside a
    // request context.
    return findForView(caseId, requestContext.getAuthenticatedOrganization(), requestContext.getAuthenticatedUser());
  }

  public Case findForView(ObjectId caseId, Organization organization, User actor) {
    // Either the "view" or the "implicitView" access level is enough to read the case.
    return findUnrestricted(createQuery(caseId, organization, actor, "view", "implicitView"));
  }

  public Case findForEdit(ObjectId caseId, Organization organization, User actor) {
    // Only the "edit" access level qualifies, so a user with implicit view access alone gets no
    // result.
    return findUnrestricted(createQuery(caseId, organization, actor, "edit"));
  }

  private Case findUnrestricted(Query query) {
    return findEntity("find-case", query, null);
  }

  private List<Case> findCases(String description, Query query, Fields fields) {
    return findEntities(description, query, fields);
  }

  /**
   * Combines id, organization and access levels, and pages to offset 0, size 1, so at most one
   * document is read.
   */
  private Query createQuery(ObjectId caseId, Organization organization, User actor, String ... accessLevel) {
    return createQuery(caseId)
            .equal("organizationId", organization.id)
            .access(actor, organization, accessLevel)
            .page(0, 1);
  }

  public List<Case> findCasesForCaseSummaryByFilter(
          Organization organization,
          User actor,
          Boolean closed,
          Boolean canceled,
          String editorWorkflowId,
          Boolean workflowDeleted,
          Long offset,
          Long pagesize,
          String sorting,
          QueryContext ctx) {

    // closed and canceled go through trueOrDoesNotExist, so the caller's flag decides how each of
    // these fields filters the result.
    Query query = createQuery()
            .equal("organizationId", organization.id)
            .access(actor, organization, "view", "implicitView")
            .trueOrDoesNotExist("closed", closed)
            .trueOrDoesNotExist("canceled", canceled);

    // The three branches are exclusive: an explicit editor workflow id wins, then the
    // deleted-workflow filter, and with neither only cases without a workflowInstanceId are
    // returned.
    if (editorWorkflowId != null) {
      query.equal("sourceWorkflowId", editorWorkflowId);
    } else if (Boolean.TRUE.equals(workflowDeleted)) {
      List<String> editorWorkflowIds = resolve(EditorWorkflowStore.class).findEditorWorkflowIds();
      // When no editor workflows exist, every stored source workflow id counts as deleted, so
      // requiring the field to exist gives the same set as the exists-plus-nin pair.
      if (!editorWorkflowIds.isEmpty()) {
        query.and(
          new Query().exists("sourceWorkflowId"),
          new Query().nin("sourceWorkflowId", editorWorkflowIds)
        );
      } else {
        query.exists("sourceWorkflowId");
      }
    }  else {
      query.doesNotExist("workflowInstanceId");
    }

    if (ctx != null) {
      // Counting happens before page() is applied, so the context receives the total number of
      // matching cases, not the size of one page.
      long resultSize = count("count-cases", query);
      ctx.setResultSize(resultSize);
    }

    query.page(offset, pagesize);

    // A null ordering leaves the query unsorted; otherwise each order is added in list order, so
    // the first entry is the primary sort key.
    List<Cases.Order> ordering = Cases.getCaseSorting(sorting);

    if (ordering !=null) {
      for (Cases.Order order : ordering) {
        query.orderBy(order.dbField, order.dbOrder);
      }
    }

    // Access lists, descriptions and participants can be large and are not needed for summaries,
    // so they are left out of each returned case.
    Fields fields = new Fields()
            .exclude("access")
            .exclude("description")
            .exclude("participants");

    return findEntities("find-case-summaries", query, fields);
  }

  /**
   * Loads only name and closed for the given ids and keys them by id; ids with no stored case are
   * simply absent from the map.
   */
  public Map<ObjectId, Case> findCasesForTaskSummaries(Set<ObjectId> caseIds) {
    Query query = new Query()._ids(caseIds);
    Fields fields = new Fields()
            .include("name")
            .include("closed");

    List<Case> cases = findCases("find-cases-for-task-summaries", query, fields);
    Map<ObjectId, Case> casesMap = new HashMap<>();

    for (Case caze : cases) {
      casesMap.put(caze.getId(), caze);
    }

    return casesMap;
  }

  public List<ObjectId> findCaseIdsByEditorWorkflowId(ObjectId organizationId, ObjectId editorWorkflowId) {
    // sourceWorkflowId is stored as a string, so the ObjectId is converted before matching; the
    // result is the distinct list of matching case ids.
    return distinct("find-case-ids-for-source-workflow-id",
                    "_id",
                    createQuery()
                      .equal("organizationId", organizationId)
                      .equal("sourceWorkflowId", editorWorkflowId.toString()),
        ObjectId.class);
  }

  private Case updateCase(Query query, Update update) {
    return findAndModifyEntity("update-case", query, update, Case.class);
  }

  public Case updateCase(Patch patch) {
    return findAndModifyEntity("update-case", patch.getQuery(), patch.getUpdate(), Case.class);
  }

  /**
   * Returns without writing when the case id is null, the participant is null or has no id, or it
   * has no events. Otherwise the participant is pushed with an empty events list if the case lacks
   * it, then an event is pushed into the stored participant.
   */
  public void addParticipant(ObjectId caseId, Participant participant) {
    if (preCheckParticipant(caseId, participant)) return;

    List<Event> eventList = participant.getEvents(); // save all events of the participant
    // Temporarily clearing the list keeps the events out of the participant document that
    // createParticipantIfNotExists pushes.
    participant.setEvents(new ArrayList<>()); // and create a "clean" participant with no events

    createParticipantIfNotExists(caseId, participant);

    participant.setEvents(eventList);  // set events again
    // Runs even if the participant already existed, so a repeat call appends to that participant's
    // events instead of adding a second participant.
    updateEventsInParticipant(caseId, participant);
  }

  /**
   * True means the input is unusable and addParticipant should skip it; the null participant check
   * comes first so eventListIsEmptyOrNull never sees null.
   */
  private boolean preCheckParticipant(ObjectId caseId, Participant participant) {
    return caseId == null ||
            participantIsNullOrHasNoId(participant) ||
            eventListIsEmptyOrNull(participant);
  }

  private boolean participantIsNullOrHasNoId(Participant participant) {
    return participant == null || participant.getId() == null;
  }

  private boolean eventListIsEmptyOrNull(Participant participant) {
    return participant.getEvents() == null ||
            participant.getEvents().isEmpty();
  }

  /**
   * Matching on participants.id lets the positional $ in the push target the array element of that
   * participant.
   */
  private void updateEventsInParticipant(ObjectId caseId, Participant participant) {
    Query caseQuery = createQuery(caseId)
            .equal("participants.id", participant.getId());

    Update update = createUpdate()
            .push("participants.$.events", entityToMongo(participant.getEvents().get(0)));
    update("adding-event-to-participate", caseQuery, update);
  }

  private void createParticipantIfNotExists(ObjectId caseId, Participant participant) {
    // notEqual on an array field matches only when no element carries this id, so a participant
    // already present is not pushed twice.
    Query caseQuery = createQuery(caseId)
            .notEqual("participants.id", participant.getId());

    Update update = createUpdate()
            .push("participants", entityToMongo(participant));
    updateCase(caseQuery, update);
  }

  public boolean addTask(ObjectId caseId, ObjectId taskId) {
    Query query = createQuery(caseId);
    // Each task change also refreshes lastUpdated, which the index orders descending.
    Update update = createUpdate()
            .push("taskIds", taskId)
            .set("lastUpdated", Time.now().toDate());
    return update("add-task", query, update);
  }

  public void removeTask(ObjectId caseId, ObjectId taskId) {
    Query query = createQuery(caseId);
    Update update = createUpdate()
            .pull("taskIds", taskId)
            .set("lastUpdated", Time.now().toDate());
    // pull removes every taskIds entry equal to the task id, including duplicates left by repeated
    // addTask calls.
    update("remove-task", query, update);
  }

  public void updateCaseTaskCompleted(ObjectId caseId, boolean closeCase) {
    Query query = createQuery(caseId);
    Update update = createUpdate()
            .set("lastUpdated", Time.now().toDate());
    // lastUpdated is always refreshed; closing adds the flag and close time, each from its own
    // Time.now() call.
    if (closeCase) {
      update.set("closed", true);
      update.set("closeTime", Time.now().toDate());
    }
    update("update-case-task-completed", query, update);
  }

  public void updateCaseTaskUpdated(ObjectId caseId) {
    Query query = createQuery(caseId);
    Update update = createUpdate()
            .set("lastUpdated", Time.now().toDate());
    update("update-task-updated", query, update);
  }


  public Case cancelCase(ObjectId organizationId, ObjectId caseId) {
    return cancelCase(organizationId, caseId, true);
  }

  public Case cancelCaseUnchecked(ObjectId organizationId, ObjectId caseId) {
    return cancelCase(organizationId, caseId, false);
  }

  /**
   * With check set, an "edit" access condition is added to the query, so a case the request cannot
   * edit is not matched; cancelCaseUnchecked skips it. One timestamp feeds closeTime and
   * lastUpdated, so both hold the same value.
   */
  public Case cancelCase(ObjectId organizationId, ObjectId caseId, boolean check) {
    Query query = createQuery(caseId)
            .organizationId(organizationId);
    if (check) {
      query.access("edit");
    }

    Date now = Time.now().toDate();

    Update update = createUpdate()
            .set("canceled", true)
            .set("closed", true)
            .set("closeTime", now)
            .set("lastUpdated", now);

    return findAndModifyEntity("cancel-case", query, update, Case.class);
  }

  public List<CaseInfo> getCaseInfos(Organization organization, User actor) {
    // Groups visible cases by sourceWorkflowId; a case counts as closed only when closed equals
    // true, otherwise as open. For example, three cases of one workflow with closed true, false
    // and missing give closed 1, open 2. The projection renames the group key to editorWorkflowId.
    Aggregation pipeline = new Aggregation()
            .match(createQuery()
                    .access(actor, organization, "view", "implicitView")
                    .equal("organizationId", organization.id))
            .group(new Grouping()
              ._id(BasicQueryUtil.$("sourceWorkflowId"))
              .sum("closed", BasicQueryUtil.cond(
                BasicQueryUtil.aggEq(BasicQueryUtil.$("closed"), true),
                1, 0
              ))
              .sum("open", BasicQueryUtil.cond(
                BasicQueryUtil.aggEq(BasicQueryUtil.$("closed"), true),
                0, 1
              )))
            .project(new Projection()
              .suppressId()
              .includeField("closed")
              .includeField("open")
              .includeField("editorWorkflowId", BasicQueryUtil.$("_id"))
            );
    List<CaseInfo> caseInfos = aggregate("aggregate-case-info", pipeline, CaseInfo.class);
    // Cases without a source workflow form a group with a null key, so they are skipped here and
    // no lookup is made for them.
    Set<ObjectId> editorWorkflowIds = caseInfos.stream()
      .filter(info -> info.editorWorkflowId != null)
      .map(info -> new ObjectId(info.editorWorkflowId))
      .collect(Collectors.toSet());
    Map<String, EditorWorkflow> editorWorkflows = resolve(EditorWorkflowStore.class)
            .findEditorWorkflowsForCaseInfos(editorWorkflowIds, EditorWorkflowFields.ACCESS);

    // Null id marks ad hoc cases; an id with no matching editor workflow marks the group as
    // deleted; otherwise the found workflow is attached.
    for (CaseInfo caseInfo : caseInfos) {
      if (caseInfo.editorWorkflowId != null) {
        EditorWorkflow editorWorkflow = editorWorkflows.get(caseInfo.editorWorkflowId);
        if (editorWorkflow != null) {
          caseInfo
              .editorWorkflow(editorWorkflow)
              .deleted(false)
              .adhoc(false);
        } else {
          caseInfo
                  .deleted(true)
                  .adhoc(false);
        }
      } else {
        caseInfo
          .adhoc(true)
          .deleted(false);
      }
    }

    return caseInfos;
  }

  public void updateDeleteImplicitViewAccess(ObjectId organizationId, ObjectId caseId, ObjectId identityId, ObjectId source) {
    Query query = createQuery(caseId)
            .organizationId(organizationId);
    // The source id identifies where the inherited implicit view entry comes from, so only entries
    // from that source are affected.
    AccessControlList.updateDeleteInheritedAccess(this, query, "implicitView", identityId, source);
  }

  public void updateAddImplicitViewAccess(ObjectId organizationId, ObjectId caseId, AccessIdentity ai, ObjectId source) {
    Query query = createQuery(caseId)
            .organizationId(organizationId);
    AccessControlList.updateAddInheritedAccess(this, query, "implicitView", ai, source);
  }

  public void deleteUserFromCases(Organization organization, ObjectId userId) {
    Query query = createQuery()
            .organization(organization);

    // The trailing true flag lets the update reach every case of the organization, removing the
    // user's access entries and any participant entry with that id.
    Update update = AccessControlList.removeUserAccess(createUpdate(), userId, "access.")
            .pull("participants", new BasicDBObject("id", userId));

    update("delete-user-from-cases", query, update, true);
  }

  public void removeEventFromParticipant(Organization organization, ObjectId caseId, ObjectId participantId, ObjectId taskId, Class clazz) {

    if (participantId == null) {
      return;
    }

    // The event is removed first so the following check can see whether the participant's events
    // array became empty.
    removeEvent(organization, caseId, participantId, taskId, clazz);

    deleteObsoleteParticipant(organization, caseId, participantId);
  }

  private void deleteObsoleteParticipant(Organization organization, ObjectId caseId, ObjectId participantId) {
    // elemMatch requires the same array element to have this id and an events array of exactly
    // zero length, so a participant with any remaining event is kept.
    Query query = createQuery(caseId)
      .organization(organization)
      .elemMatch("participants", new BasicDBObject()
        // check participant
        .append("id", participantId)
        // and make sure all events are gone
        .append("events", new BasicDBObject("$size", 0))
      );
    Update update = createUpdate()
      .pull("participants", new BasicDBObject("id", participantId));
    update("delete-participant", query, update);
  }

  private void removeEvent(Organization organization, ObjectId caseId, ObjectId participantId, ObjectId taskId, Class clazz) {
    Query query = createQuery(caseId)
            .organization(organization)
            .equal("participants.id", participantId);
    // TODO even without expensive Reflection, we could use BasicDBObject here as well (without creating an Event object)
    TypeName typeName = (TypeName) clazz.getDeclaredAnnotation(TypeName.class);
    String type = typeName.value();
    Update update = createUpdate()
            .pull("participants.$.events",
                    new BasicDBObject()
                            .append("taskId", taskId)
                            .append("type", type));
    update("removing-event-from-participant", query, update, true);
  }

  public void deleteGroupFromCases(Organization organization, ObjectId groupId) {
    Query query = createQuery()
            .organization(organization);

    // Strips the group's entries from the access lists of every case in the organization.
    Update update = AccessControlList.removeGroupAccess(createUpdate(), groupId, "access.");

    update("delete-group-from-access", query, update, true);
  }

  public void deleteCasesByEditorWorkflow(ObjectId organizationId, ObjectId editorWorkflowId) {
    // sourceWorkflowId is stored as a string, so the editor workflow id is compared in string
    // form.
    Query query = createQuery()
                    .organizationId(organizationId)
                    .equal("sourceWorkflowId", editorWorkflowId.toString());

    deleteEntity("delete-by-editor-workflow-id", query);
  }

  public void loadCases(Collection<TaskSummary> tasks) {
    // Distinct non-null case ids are loaded with one query, and the lookup is skipped when there
    // are none; tasks whose case is not found get a null caze.
    Set<ObjectId> caseIds = tasks.stream()
      .map(task -> task.getCaseId())
      .filter(id -> id != null)
      .collect(Collectors.toSet());

    Map<ObjectId, Case> cases = caseIds.isEmpty() ? new HashMap<>() : findCasesForTaskSummaries(caseIds);

    tasks.stream()
      .filter(task -> task.getCaseId() != null)
      .forEach(task -> task.caze = cases.get(task.getCaseId()));
  }
}
