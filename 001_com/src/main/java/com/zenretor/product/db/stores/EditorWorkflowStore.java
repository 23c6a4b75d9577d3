/*
 * Stores editor workflows in the "editorWorkflows" MongoDB collection and reads them back, with
 * filters for organization and access level and with field projections chosen per caller. Reads
 * build a Query, run it through dbCollection and convert each document with mongoToEditorWorkflow,
 * which yields null for a missing or unreadable document. Editing follows a lock protocol:
 * lockEditorWorkflow stamps editorLock and editorId, the save methods only match a document still
 * held by the current request user (and, when given, still at the lastUpdated value the client
 * read), and unlockEditorWorkflow clears the pair. Removing a user or group walks every workflow
 * of an organization and its nested activity scopes, issuing one targeted update per path.
 */
package com.zenretor.product.db.stores;

import com.zenretor.controllers.model.TaskSummary;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.mongo.Index;
import com.zenretor.mongo.MongoCollection;
import com.zenretor.mongo.WorkflowStore;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.db.Fields;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.integration.time.TimeTrigger;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.StringUtil;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.configuration.Startable;
import com.zenretor.workflow.impl.exceptions.InternalServerException;
import com.zenretor.workflow.impl.util.Time;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/**
 * Works only on the collection handed to the superclass constructor, unless setDbCollection swaps
 * it afterwards.
 */
public class EditorWorkflowStore extends AbstractStore implements Startable {

  /**
   * A lock whose editorLock timestamp is older than this many minutes counts as expired, so
   * another editor may take it over in lockEditorWorkflow.
   */
  public static final int LOCK_TIMEOUT_MINUTES = 5;
  
  /**
   * Binds the store to the "editorWorkflows" collection name; start relies on dbCollection having
   * been set up from it.
   */
  public EditorWorkflowStore() {
    super("editorWorkflows");
  }

  /**
   * Creates an ascending index on organizationId at startup, since nearly every query below
   * filters by organization.
   */
  @Override
  public void start(Brewery brewery) {
    dbCollection.dbCollection.createIndex(new Index()
      .ascending("organizationId")
      .get());
  }

  /**
   * Builds a Patch whose query is pinned to the id, the current user's lock and the lastUpdated
   * value carried in the client's update. A patch from a client that read an older version
   * therefore matches nothing, and updateEditorWorkflow(Patch) returns false.
   */
  public Patch createPatch(EditorWorkflow original, PatchUpdate<EditorWorkflow> patchUpdate) {
    ObjectId id = new ObjectId(patchUpdate.updates.getId().getInternal());
    LocalDateTime lastUpdated = patchUpdate.updates.getLastUpdated();
    Query query = createLockedQuery(id, lastUpdated);
    Patch patch = new Patch(mongoMapper, patchUpdate.jsonUpdates, original, query);
    patchUpdate.updates.applyPatches(patch);
    return patch;
  }
  
  /**
   * Stamps lastUpdated with the server time before converting, so the first locked save must send
   * back this same value to match createLockedQuery.
   */
  public void insertEditorWorkflow(EditorWorkflow editorWorkflow) {
    editorWorkflow.setLastUpdated(Time.now());
    BasicDBObject dbWorkflow = editorWorkflowToMongo(editorWorkflow);
    dbCollection.insert("insert-editor-workflow", dbWorkflow);
  }

  /**
   * True only when exactly one document matches the id, the organization and the "view" access
   * check. A missing workflow or missing access both give a count of 0 and so false.
   */
  public boolean hasViewAccess(Organization organization, User actor, ObjectId editorWorkflowId) {
    Query query = createQuery(editorWorkflowId, organization, actor, "view");
    return count("count-editor-workflow", query) == 1;
  }

  /**
   * Enabled means the document exists and has no isDisabled field at all; the field's value is
   * never checked. An unknown id counts 0 and returns false.
   */
  public boolean isEnabled(ObjectId editorWorkflowId) {
    return dbCollection.count("is-enabled", new Query()
        ._id(editorWorkflowId)
        .doesNotExist("isDisabled")
        .get()) == 1;
  }

  /**
   * Filters by id and organization only, without any access check, so callers must do their own
   * authorization.
   */
  public EditorWorkflow find(ObjectId editorWorkflowId, ObjectId organizationId) {
    Query query = new Query().
        _id(editorWorkflowId).
        equal("organizationId", organizationId);
    return findUnrestricted(query);
  }

  /**
   * Takes the organization and user from the current request's authenticated context, so it must
   * be called on a request thread.
   */
  public EditorWorkflow findForView(ObjectId editorWorkflowId) {
    RequestContext requestContext = RequestContext.current();
    return findForView(editorWorkflowId, requestContext.getAuthenticatedOrganization(), requestContext.getAuthenticatedUser());
  }
  
  /**
   * Returns null both when the workflow does not exist and when the actor lacks "view" access; the
   * two cases are not told apart.
   */
  public EditorWorkflow findForView(ObjectId editorWorkflowId, Organization organization, User actor) {
    return findUnrestricted(createQuery(editorWorkflowId, organization, actor, "view"));
  }
  
  /**
   * Same as findForView, but checks the "edit" access level against the current request's
   * organization and user.
   */
  public EditorWorkflow findForEdit(ObjectId editorWorkflowId) {
    RequestContext requestContext = RequestContext.current();
    return findForEdit(editorWorkflowId, requestContext.getAuthenticatedOrganization(), requestContext.getAuthenticatedUser());
  }
  
  /**
   * Loads full documents for the given ids, restricted to one organization; ids from other
   * organizations are silently dropped.
   */
  public List<EditorWorkflow> findByIds(ObjectId organizationId, Collection<ObjectId> workflowIds) {
    Query query = new Query()
      .organizationId(organizationId)
      ._ids(workflowIds);
    return findEditorWorkflows("editor-workflows-by-ids", query);
  }
  
  /**
   * Returns null when the id is unknown, belongs to another organization, or the actor lacks
   * "edit" access.
   */
  public EditorWorkflow findForEdit(ObjectId editorWorkflowId, Organization organization, User actor) {
    return findUnrestricted(createQuery(editorWorkflowId, organization, actor, "edit"));
  }

  /**
   * Resolves the organization and user from the current request and then checks the "start" access
   * level.
   */
  public EditorWorkflow findForStart(ObjectId editorWorkflowId) {
    RequestContext requestContext = RequestContext.current();
    return findForStart(editorWorkflowId, requestContext.getAuthenticatedOrganization(), requestContext.getAuthenticatedUser());
  }
  
  /**
   * The "start" level lets a user launch a workflow through this lookup even without "view" or
   * "edit" rights.
   */
  public EditorWorkflow findForStart(ObjectId editorWorkflowId, Organization organization, User actor) {
    return findUnrestricted(createQuery(editorWorkflowId, organization, actor, "start"));
  }
  
  /**
   * Matches workflows that have any variable whose type refers to the given connector, through the
   * array path "variables.type.connectorId".
   */
  public List<EditorWorkflow> findEditorWorkflowsByConnectorId(ObjectId organizationId, ObjectId connectorId) {
    Query query = new Query()
      .equal("organizationId", organizationId)
      .equal("variables.type.connectorId", connectorId);
    return findEditorWorkflows("find-editor-workflows-by-connector-id", query);
  }
  
  /**
   * Despite the name, this only adds no filtering of its own; all restrictions come from the query
   * passed in.
   */
  private EditorWorkflow findUnrestricted(Query query) {
    BasicDBObject dbEditorWorkflow = dbCollection.findOne("find-editor-workflow", query.get());
    return mongoToEditorWorkflow(dbEditorWorkflow);
  }

  /**
   * Shared filter for the view, edit and start lookups: id, plus the organization's id, plus the
   * access check at the given level.
   */
  private Query createQuery(ObjectId editorWorkflowId, Organization organization, User actor, String accessLevel) {
    return new Query()
        ._id(editorWorkflowId)
        .equal("organizationId", organization.id)
        .access(actor, organization, accessLevel);
  }
  
  /**
   * Skips organization and access filters, since it serves automatic triggers with no request
   * user. Only organizationId, latestVersion and name are loaded, so other fields on the result
   * stay unset.
   */
  public EditorWorkflow findForAutomaticTrigger(ObjectId editorWorkflowId) {
    BasicDBObject query = new Query()
        ._id(editorWorkflowId)
        .get();
    BasicDBObject fields = new Fields()
        .include("organizationId")
        .include("latestVersion")
        .include("name")
        .get();
    BasicDBObject dbEditorWorkflow = dbCollection.findOne("get-editor-workflow-for-automatic-trigger", query, fields);
    return mongoToEditorWorkflow(dbEditorWorkflow);
  }

  /**
   * Lists workflows the actor may either view or start, for paged overviews. The result size is
   * written into ctx before paging, and the projection leaves out heavy fields such as activities
   * and diagram.
   */
  public List<EditorWorkflow> findEditorWorkflowsForSummary(Organization organization, User actor, String triggerType, String filterPattern, Long offset, Long pagesize, QueryContext ctx) {
    Query query = new Query()
        .organizationId(organization.id)
        .access(actor, organization, "view", "start");
    refineQueryForEditorWorkflowSummaries(triggerType, filterPattern, offset, pagesize, ctx, query);
    Fields fields = new Fields()
        .include("access")
        .include("editorId")
        .include("editorLock")
        .include("lastUpdated")
        .include("latestVersion")
        .include("name")
        .include("ownerId")
        .include("trigger");
    return findEditorWorkflows("list-editor-workflows", query, fields);
  }

  /**
   * Same as findEditorWorkflowsForSummary, but filters on the "createReports" access level for
   * reporting views.
   */
  public List<EditorWorkflow> findReportableEditorWorkflowsForSummary(Organization organization, User actor, String triggerType, String filterPattern, Long offset, Long pagesize, QueryContext ctx) {
    Query query = new Query()
        .organizationId(organization.id)
        .access(actor, organization, "createReports");
    refineQueryForEditorWorkflowSummaries(triggerType, filterPattern, offset, pagesize, ctx, query);
    Fields fields = new Fields()
        .include("access")
        .include("editorId")
        .include("editorLock")
        .include("lastUpdated")
        .include("latestVersion")
        .include("name")
        .include("ownerId")
        .include("trigger");
    return findEditorWorkflows("list-editor-workflows-for-reporting", query, fields);
  }

  /** refine query for editor workflows for business process views.
   * i.e. it filters by the triggerType parameter and the filterPattern paramter. */ 
  private void refineQueryForEditorWorkflowSummaries(String triggerType, String filterPattern, Long offset, Long pagesize,
      QueryContext ctx, Query query) {
    // A null triggerType applies no trigger filter. "manual" means the workflow has no trigger
    // document at all; any other value is matched against trigger.type, so "time" matches
    // documents with trigger.type equal to "time".
    if (triggerType!=null) {
      if ("manual".equals(triggerType)) {
        query.doesNotExist("trigger");
      } else {
        query.equal("trigger".concat(".type"), triggerType);
      }
    }

    // Each pattern from createStringFilterPattern is added as an alternative match on the name
    // field.
    if (filterPattern!=null) {
      List<Pattern> namePatterns = createStringFilterPattern(filterPattern);
      for (Pattern namePattern: namePatterns) {
        query.or(createQuery().equal("name", namePattern));
      }        
    }
    
    // Counts before page() is applied, so ctx holds the total number of matches. For example, 45
    // matches with offset 40 and pagesize 20 still report 45 while 5 are returned.
    ctx.setResultSize(count("count-editor-workflows", query));
    // Sorting uses nameLower rather than name, so the ordering does not depend on letter case.
    query.page(offset, pagesize)
      .orderAsc("nameLower");
  }
  
  /**
   * Runs the query without a projection, so whole documents are loaded.
   */
  private List<EditorWorkflow> findEditorWorkflows(String queryName, Query query) {
    return findEditorWorkflows(queryName, query, null);
  }

  /**
   * A null fields argument loads whole documents; otherwise only the projected fields come back.
   */
  private List<EditorWorkflow> findEditorWorkflows(String queryName, Query query, Fields fields) {
    DBCursor mongoWorkflows;
    if (fields!=null) {
      mongoWorkflows = dbCollection.find(queryName, query.get(), fields.get());
    } else {
      mongoWorkflows = dbCollection.find(queryName, query.get());
    }
    // Copies cursor settings kept on the query, such as those from page() and orderAsc(), onto the
    // cursor; this has to happen before the first hasNext, because a Mongo cursor cannot be
    // reconfigured once iteration starts.
    query.applyCursorConfigs(mongoWorkflows);
    List<EditorWorkflow> editorWorkflows = new ArrayList<>();
    while (mongoWorkflows.hasNext()) {
      BasicDBObject workflow = (BasicDBObject) mongoWorkflows.next();
      EditorWorkflow editorWorkflow = mongoToEditorWorkflow(workflow);
      // Documents that fail to deserialize come back as null from mongoToEditorWorkflow and are
      // left out, so the list can be shorter than the cursor.
      if (editorWorkflow!=null) {
        editorWorkflows.add(editorWorkflow);
      }
    }
    return editorWorkflows;
  }

  /**
   * Loads only the lock-related fields, so a caller can see who holds the lock and since when,
   * with "view" access being enough.
   */
  public EditorWorkflow findForLock(Organization organization, User actor, ObjectId editorWorkflowId) {
    Query query = new Query()
        ._id(editorWorkflowId)
        .organizationId(organization.id)
        .access(actor, organization, "view");
    Fields fields = new Fields()
        .include("_id")
        .include("access")
        .include("editorId")
        .include("editorLock");
    BasicDBObject dbEditorWorkflow = dbCollection
        .findOne("find-editor-workflow-for-lock", query.get(), fields.get());
    return mongoToEditorWorkflow(dbEditorWorkflow);
  }
  
  /**
   * Takes or renews the edit lock atomically in one findAndModify, so two editors cannot both
   * acquire it. It returns null when the lock is held by someone else and not expired, or when the
   * actor lacks "edit" access.
   */
  public EditorWorkflow lockEditorWorkflow(Organization organization, User actor, ObjectId editorWorkflowId) {
    LocalDateTime now = Time.now();

    BasicDBObject theWorkflowDoesntHaveALockYet = new Query()
        .doesNotExist("editorLock")
        .get();
    // With now at 10:00, the cutoff is 09:55: a lock stamped 09:54 is expired and can be taken,
    // while one stamped 09:56 still blocks other users.
    BasicDBObject theLockIsExpired = new Query()
        .lt("editorLock", now.minusMinutes(LOCK_TIMEOUT_MINUTES).toDate())
        .get();
    // The lock holder may re-lock at any time, which refreshes the editorLock timestamp and
    // extends the timeout.
    BasicDBObject theActorAlreadyHasTheLock = new Query()
        .equal("editorId", actor.id)
        .get();
    BasicDBObject query = new Query()
        ._id(editorWorkflowId)
        .organizationId()
        .or(theWorkflowDoesntHaveALockYet, theLockIsExpired, theActorAlreadyHasTheLock)
        .access(actor, organization, "edit")
        .get();
    // The lock is the pair of editorLock (the time it was taken) and editorId (who holds it); the
    // save methods rely on editorId and refresh editorLock.
    BasicDBObject update = new Update()
        .set("editorLock", now.toDate())
        .set("editorId", actor.id)
        .get();

    BasicDBObject dbEditorWorkflow = dbCollection.findAndModify("lock-editor-workflow", query, update);
    return mongoToEditorWorkflow(dbEditorWorkflow);
  }

  /**
   * Filters only by id and organization, without an access check, so the lock holder can be found
   * even by a user without "view" access.
   */
  public EditorWorkflow findForUnlock(Organization organization, ObjectId editorWorkflowId) {
    Query query = new Query()
        ._id(editorWorkflowId)
        .organizationId(organization.id);
    Fields fields = new Fields()
        .include("_id")
        .include("access")
        .include("editorId")
        .include("editorLock");
    BasicDBObject dbEditorWorkflow = dbCollection
        .findOne("find-editor-workflow-for-unlock", query.get(), fields.get());
    return mongoToEditorWorkflow(dbEditorWorkflow);
  }

  /**
   * Only clears the lock when the actor is the one holding it; for any other user the query
   * matches nothing and the call has no effect.
   */
  public void unlockEditorWorkflow(Organization organization, User actor, ObjectId editorWorkflowId) {
    BasicDBObject query = new Query()
        ._id(editorWorkflowId)
        .organizationId(organization.getId())
        .equal("editorId", actor.id)
        .get();
    BasicDBObject update = new Update()
        .unset("editorLock")
        .unset("editorId")
        .get();
    dbCollection.update("unlock-editor-workflow", query, update);
  }

  /**
   * Returns a light projection (id, name and access) of workflows whose trigger comes from the
   * given trigger descriptor.
   */
  public List<EditorWorkflow> findWorkflowWithTrigger(Organization organization, ObjectId triggerDescriptorId) {
    Query query = new Query()
    .equal("trigger.descriptorId", triggerDescriptorId)
    .organizationId(organization.id);
    Fields fields = new Fields()
      .include("_id")
      .include("name")
      .include("access");
    return findEditorWorkflows("find-editor-workflows-with-descriptor", query, fields);
  }

  /**
   * Matches workflows that have at least one top-level activity created from the given descriptor;
   * nested activities are not searched by this path.
   */
  public List<EditorWorkflow> findWorkflowByActivity(Organization organization, ObjectId descriptorId) {
    return findEditorWorkflows("find-editorWorkflows-by-activityId", 
      createQuery()
        .organization(organization)
        .equal("activities.descriptorId", descriptorId));
  }
  
  /**
   * Returns true only when findAndModify matched, meaning the id, lock holder and lastUpdated
   * condition built in createPatch still held.
   */
  public boolean updateEditorWorkflow(Patch patch) {
    BasicDBObject dbEditorWorkflow = dbCollection.findAndModify("update-editor-workflow", patch.getQuery().get(), patch.getUpdate().get());
    return dbEditorWorkflow!=null;
  }

  /**
   * Captures the client's lastUpdated before updateFields copies the update in, so the query
   * checks the version the client actually read.
   */
  public boolean updateEditorWorkflow(EditorWorkflow original, EditorWorkflow update) {
    LocalDateTime lastUpdated = update.getLastUpdated();
    original.updateFields(update);
    BasicDBObject dbEditorWorkflow = editorWorkflowToMongo(original);
    ObjectId editorWorkflowId = new ObjectId(original.getId().getInternal());
    BasicDBObject query = createLockedQueryDBObject(editorWorkflowId, lastUpdated);
    WriteResult writeResult = dbCollection.update("update-editor-workflow", query, dbEditorWorkflow);
    return (writeResult.getN()==1);
  }
  
  /**
   * A workflow without an id cannot be matched and reports failure instead of inserting.
   */
  public boolean updateEditorWorkflow(EditorWorkflow editorWorkflow) {
    if (editorWorkflow.getId()==null) {
      return false;
    }
    
    // The client's lastUpdated must be saved before the server overwrites it below, otherwise the
    // query would look for the new timestamp and never match.
    LocalDateTime lastUpdated = editorWorkflow.getLastUpdated();
    LocalDateTime now = Time.now();
    // these fields have to be set by the server.
    editorWorkflow.setLastUpdated(now);
    // Refreshing editorLock on each save keeps an active editor's lock from expiring after
    // LOCK_TIMEOUT_MINUTES.
    editorWorkflow.setEditorLock(now);
    // each save that comes in from the editor is marked as changed
    editorWorkflow.setChanged(true);
    
    // The query only matches while the current request user holds the lock and the stored
    // lastUpdated equals the client's; a zero match count means the save was rejected.
    BasicDBObject dbEditorWorkflow = editorWorkflowToMongo(editorWorkflow);
    ObjectId editorWorkflowId = new ObjectId(editorWorkflow.getId().getInternal());
    BasicDBObject query = createLockedQueryDBObject(editorWorkflowId, lastUpdated);
    
    WriteResult writeResult = dbCollection.update("update-editor-workflow", query, dbEditorWorkflow);
    return (writeResult.getN()==1);
  }

  /**
   * Copies only the client-editable fields onto the stored workflow, so server-owned fields such
   * as the owner and access rules keep their stored values.
   */
  public EditorWorkflow updateEditorWorkflowPartially(EditorWorkflow originalWorkflow, EditorWorkflow modifiedWorkflow) {
    LocalDateTime now = Time.now();
    // these fields can be set by the client.
    originalWorkflow.setName(modifiedWorkflow.getName());
    // The trigger is copied through trigger(...) rather than a setter, alongside the other
    // client-editable fields.
    originalWorkflow.setCaseNameTemplate(modifiedWorkflow.getCaseNameTemplate());
    originalWorkflow.setDiagram(modifiedWorkflow.getDiagram());
    originalWorkflow.trigger(modifiedWorkflow.getTrigger());
    originalWorkflow.setActivities(modifiedWorkflow.getActivities());
    originalWorkflow.setTransitions(modifiedWorkflow.getTransitions());
    originalWorkflow.setVariables(modifiedWorkflow.getVariables());
    // these fields have to be modified by the server.
    originalWorkflow.setLastUpdated(now);
    // Each save renews the lock timestamp, which keeps the editing session alive.
    originalWorkflow.setEditorLock(now);
    // each save that comes in from the editor is marked as changed
    originalWorkflow.setChanged(true);
    
    // The concurrency check uses the modified workflow's lastUpdated, which is the version the
    // client based its edit on, not the freshly stamped time.
    LocalDateTime lastUpdated = modifiedWorkflow.getLastUpdated();
    BasicDBObject dbEditorWorkflow = editorWorkflowToMongo(originalWorkflow);
    ObjectId editorWorkflowId = new ObjectId(originalWorkflow.getId().getInternal());
    BasicDBObject query = createLockedQueryDBObject(editorWorkflowId, lastUpdated);
    
    WriteResult writeResult = dbCollection.update("update-editor-workflow", query, dbEditorWorkflow);
    // Unlike the boolean update variants, a rejected write here throws InternalServerException
    // instead of reporting false.
    boolean writeSuccess = (writeResult.getN()==1);
    InternalServerException.checkTrue(writeSuccess, "Could not write workflow to db");
    return originalWorkflow;
  }

  /**
   * Returns whatever editorId is stored, with no check on whether the lock has expired, or null
   * when no document matches or the user lacks "edit" access.
   */
  public ObjectId getOtherUserHavingLock(Object editorWorkflowId) {
    Query query = new Query()
    ._id(editorWorkflowId.toString())
    .access("edit");
    Fields fields = new Fields()
      .include("editorId");
    BasicDBObject dbEditorWorkflow = dbCollection.findOne("get-lock-owner", query.get(), fields.get());
    return dbEditorWorkflow != null ? (ObjectId) dbEditorWorkflow.get("editorId") : null;
  }
  
  /**
   * Loads the workflow only if the current request user holds its lock, and converts it into an
   * ExecutableWorkflow instead of an EditorWorkflow.
   */
  public ExecutableWorkflow getLockedWorkflow(ObjectId editorWorkflowId, User actor) {
    BasicDBObject query = createLockedQueryDBObject(editorWorkflowId, null);
    BasicDBObject dbEditorWorkflow = dbCollection.findOne("get-editor-workflow", query);
    return resolve(WorkflowStore.class).mongoToWorkflowApi(dbEditorWorkflow, ExecutableWorkflow.class);
  }

  /**
   * Same locked lookup as getLockedWorkflow, but returns the editor model; it is null when another
   * user holds the lock.
   */
  public EditorWorkflow getLockedEditorWorkflow(ObjectId editorWorkflowId, User actor) {
    BasicDBObject query = createLockedQueryDBObject(editorWorkflowId, null);
    BasicDBObject dbEditorWorkflow  = dbCollection.findOne("get-editor-workflow", query);
    return mongoToEditorWorkflow(dbEditorWorkflow);
  }
  
  /**
   * Reads the user from RequestContext, so it only works on a request thread with an authenticated
   * user. A null lastUpdated is passed on to equalOpt as null.
   */
  public Query createLockedQuery(ObjectId editorWorkflowId, LocalDateTime lastUpdated) {
    Date lastUpdatedDate = lastUpdated != null ? lastUpdated.toDate() : null;
    ObjectId actorId = RequestContext.current().getAuthenticatedUserId();
    return new Query()
        ._id(editorWorkflowId)
        .organizationId()
        .equal("editorId", actorId)
        .equalOpt("lastUpdated", lastUpdatedDate)
        .access("edit");
  }
  
  /**
   * Returns the raw query object that dbCollection.update and findOne expect.
   */
  public BasicDBObject createLockedQueryDBObject(ObjectId editorWorkflowId, LocalDateTime lastUpdated) {
    return createLockedQuery(editorWorkflowId, lastUpdated).get();
  }

  /**
   * Clears the changed flag that every editor save sets, and records the published workflow's id
   * as latestVersion.
   */
  public void markAsPublished(ObjectId editorWorkflowId, ObjectId workflowId) {
    BasicDBObject query = new BasicDBObject("_id", editorWorkflowId);
    BasicDBObject update = new Update()
        .set("changed", null)
        .set("latestVersion", workflowId)
        .get();
    dbCollection.update("mark-as-published", query, update);
  }

  /**
   * Removes by id alone, with no organization or access filter, so callers must authorize first.
   */
  public void deleteEditorWorkflow(ObjectId editorWorkflowId) {
    dbCollection.remove("delete-editor-workflow", new BasicDBObject("_id", editorWorkflowId));
  }

  /**
   * Works on the dbCollection passed in, which shadows the store's own field. The first update
   * strips the identity from the top-level access lists of all workflows in the organization at
   * once; the per-document walk then handles the ownership, assignment and nested access
   * references.
   */
  public void deleteUserAccessFromWorkflows(MongoCollection dbCollection, Organization organization, ObjectId accessIdentityId) {
    Query query = new Query().equal("organizationId", organization.id);
    
    Update update = AccessControlList.removeUserAccess(new Update(), accessIdentityId, "access.");
    dbCollection.update("remove-user-access", query.get(), update.get(), false, true);

    // Remove the deleted user from every workflow of the organization (and their descendants)
    Fields fields = new Fields()
      .include("ownerId")
      .include("activities")
      .include("access")
      .include("variables");
    // Loads only the fields the walk needs; _id is still returned, since Mongo projections include
    // it unless it is excluded.
    DBCursor cursor = dbCollection.find("find-workflows-to-delete-user", query.get(), fields.get());
    while (cursor.hasNext()) {
      BasicDBObject dbWorkflow = (BasicDBObject) cursor.next();
      BasicDBObject workflowQuery = new BasicDBObject("_id", dbWorkflow.getObjectId("_id"));
      // An empty path marks the workflow root, so nested paths are built without a leading dot.
      deleteUserAccessFromScope(dbCollection, workflowQuery, dbWorkflow, accessIdentityId, "");
    }
  }
  
  /**
   * Scope is either the workflow document or an activity holding an embedded process. Each update
   * addresses nested fields through dbPath, for example "activities.0.activities.2" for the third
   * activity inside the first one.
   */
  protected void deleteUserAccessFromScope(MongoCollection dbCollection, BasicDBObject workflowQuery, BasicDBObject dbScope, ObjectId accessIdentityId, String dbPath) {
      // Delete references as workflow owner
      Update deleteFromWorkflow = new Update();
      // Passing a null fieldPath makes deleteIdentityId unset the plain "ownerId" path.
      deleteIdentityId(deleteFromWorkflow, dbScope, accessIdentityId, null, "ownerId");
      if (!deleteFromWorkflow.isEmpty()) {
        dbCollection.update("remove-user-from-workflow", workflowQuery, deleteFromWorkflow.get());
      }
      
      // Delete references as task assignee or candidate
      List<BasicDBObject> dbActivities = (List<BasicDBObject>) dbScope.get("activities");
      // Positional paths are taken from the array order as loaded; they assume the array is not
      // reordered between the read and these updates.
      if (dbActivities != null) {
        for (int i=0; i<dbActivities.size(); i++) {
          String activityDbPath = dbPath + (dbPath.length()>0 ? "." : "") + "activities." + Integer.toString(i);
          BasicDBObject dbActivity = dbActivities.get(i);
          
          // Delete assignments of the user
          Update deleteAssignments = new Update();
          // A single assignee is unset only when its value is this user; escalation and candidate
          // lists have the user's entries pulled.
          deleteUserAssignment(deleteAssignments, dbActivity, accessIdentityId, activityDbPath, "assigneeId");
          deleteAssignments.pull(activityDbPath + "." + "escalateToIds", new BasicDBObject("value", accessIdentityId));
          deleteAssignments.pull(activityDbPath + "." + "candidateIds", new BasicDBObject("value", accessIdentityId));
          if (!deleteAssignments.isEmpty()) {
            dbCollection.update("remove-user-assignment", workflowQuery, deleteAssignments.get());
          }
          
          // Delete ACL
          String scopeAccessPath = activityDbPath + "." + "access" + ".";
          // The access-list cleanup for each activity is sent on its own update, separate from the
          // assignment update above.
          Update update = AccessControlList.removeUserAccess(new Update(), accessIdentityId, scopeAccessPath);
          dbCollection.update("remove-user-access", workflowQuery, update.get());
          
          // Recurse to embedded process
          deleteUserAccessFromScope(dbCollection, workflowQuery, dbActivity, accessIdentityId, activityDbPath);
        }
      }
      
      // Delete references on workflow variables
      List<BasicDBObject> variables = (List<BasicDBObject>) dbScope.get("variables");
      // All variable changes for this scope are collected into one update and sent only if
      // something was added.
      Update deleteRoleCandidates = new Update();
      if (variables != null) {
        for (int i=0; i<variables.size(); i++) {
          String variablePath = dbPath + (dbPath.length()>0 ? "." : "") + "variables." + i;
          // Candidate ids live under each variable's type, so the prefix becomes, for example,
          // "variables.1.type.".
          deleteRoleCandidates.pull("candidateIds", accessIdentityId, variablePath + ".type.");
          // A variable whose default value is this identity's ObjectId gets that default unset.
          deleteIdentityId(deleteRoleCandidates, variables.get(i), accessIdentityId, variablePath, "defaultValue");
        }
      }
      if (!deleteRoleCandidates.isEmpty()) {
        dbCollection.update("remove-role-candidates", workflowQuery, deleteRoleCandidates.get());
      }
  }

  /**
   * The assignment is stored as an object holding the user id in "value"; only an exact match
   * unsets the whole field.
   */
  private void deleteUserAssignment(Update update, BasicDBObject dbActivity, ObjectId userId, String activityDbPath, String field) {
    BasicDBObject assignment = (BasicDBObject) dbActivity.get(field);
    if (assignment != null) {
      ObjectId assignmentUserId = assignment.getObjectId("value");
      if (assignmentUserId != null && assignmentUserId.equals(userId)) {
        update.unset(activityDbPath + "." + field);
      }
    }
  }
  
  /**
   * Unsets the field only when it holds an ObjectId equal to identityId; strings, lists and other
   * values are left alone, and a null identityId does nothing.
   */
  private void deleteIdentityId(Update update, BasicDBObject dbObject, ObjectId identityId, String fieldPath, String fieldName) {
    if (identityId == null) {
      return;
    }
    Object potentialAssignment = dbObject.get(fieldName);
    if (potentialAssignment != null 
        && potentialAssignment instanceof ObjectId 
        && identityId.equals((ObjectId) potentialAssignment)) {
      // With fieldPath "variables.1" and fieldName "defaultValue", this unsets
      // "variables.1.defaultValue".
      update.unset(fieldPath==null ? fieldName : fieldPath + "." + fieldName);
    }
  }

  /**
   * Group counterpart of deleteUserAccessFromWorkflows: a bulk removal from the top-level access
   * lists, then a walk over each workflow. Groups cannot own workflows, so ownerId is neither
   * loaded nor checked.
   */
  public void deleteGroupAccessFromWorkflows(MongoCollection dbCollection, Organization organization, ObjectId accessIdentityId) {
    Query query = new Query().equal("organizationId", organization.id);
    Update update = AccessControlList.removeGroupAccess(new Update(), accessIdentityId, "access.");
    dbCollection.update("remove-group-access", query.get(), update.get(), false, true);
    
    // Remove the deleted group from every workflow of the organization (and their descendants)
    Fields fields = new Fields()
      .include("activities")
      .include("access")
      .include("variables");
    DBCursor cursor = dbCollection.find("find-workflows-to-delete-group", query.get(), fields.get());
    while (cursor.hasNext()) {
      BasicDBObject dbWorkflow = (BasicDBObject) cursor.next();
      BasicDBObject workflowQuery = new BasicDBObject("_id", dbWorkflow.getObjectId("_id"));
      // Starts the recursive walk at the root with an empty path, as in the user variant.
      deleteGroupAccessFromScope(dbCollection, workflowQuery, dbWorkflow, accessIdentityId, "");
    }
  }
  
  /**
   * Mirrors deleteUserAccessFromScope for groups, pulling from the group-specific escalation and
   * candidate lists and recursing into embedded processes.
   */
  protected void deleteGroupAccessFromScope(MongoCollection dbCollection, BasicDBObject workflowQuery, BasicDBObject dbScope, ObjectId accessIdentityId, String dbPath) {
    // Delete references as task escalation group or candidate group
    List<BasicDBObject> dbActivities = (List<BasicDBObject>) dbScope.get("activities");
    if (dbActivities != null) {
      for (int i=0; i<dbActivities.size(); i++) {
        String activityDbPath = dbPath + (dbPath.length()>0 ? "." : "") + "activities." + Integer.toString(i);
        BasicDBObject dbActivity = dbActivities.get(i);
        
        // Delete assignments of the group
        Update deleteAssignments = new Update();
        // Pulls list entries whose "value" equals the group id; entries for other groups stay in
        // place.
        deleteAssignments.pull(activityDbPath + "." + "escalateToGroupIds", new BasicDBObject("value", accessIdentityId));
        deleteAssignments.pull(activityDbPath + "." + "candidateGroupIds", new BasicDBObject("value", accessIdentityId));
        if (!deleteAssignments.isEmpty()) {
          dbCollection.update("remove-group-assignment", workflowQuery, deleteAssignments.get());
        }
        
        // Delete ACL
        String scopeAccessPath = activityDbPath + "." + "access" + ".";
        // Each activity's access list is cleaned through its own "activities.N.access." prefix.
        Update update = AccessControlList.removeGroupAccess(new Update(), accessIdentityId, scopeAccessPath);
        dbCollection.update("remove-group-access", workflowQuery, update.get());
        
        // Recurse to embedded process
        deleteGroupAccessFromScope(dbCollection, workflowQuery, dbActivity, accessIdentityId, activityDbPath);
      }
    }
    
    // Delete references on workflow variables
    List<BasicDBObject> variables = (List<BasicDBObject>) dbScope.get("variables");
    // Collects the candidate-group pulls and default-value unsets for all variables of this scope
    // into a single update.
    Update deleteRoleCandidates = new Update();
    if (variables != null) {
      for (int i=0; i<variables.size(); i++) {
        String variablePath = dbPath + (dbPath.length()>0 ? "." : "") + "variables." + i;
        // Pulls the group from candidateGroupIds under each variable's type.
        deleteRoleCandidates.pull("candidateGroupIds", accessIdentityId, variablePath + ".type.");
        deleteIdentityId(deleteRoleCandidates, variables.get(i), accessIdentityId, variablePath, "defaultValue");
      }
    }
    if (!deleteRoleCandidates.isEmpty()) {
      dbCollection.update("remove-role-candidate-groups", workflowQuery, deleteRoleCandidates.get());
    }
  }

  /**
   * Unsets the whole trigger of workflows in the organization that use this trigger descriptor,
   * which turns them into manual workflows as filtered by refineQueryForEditorWorkflowSummaries.
   */
  public void deleteTriggerByTriggerDescriptor(ObjectId organizationId, ObjectId id) {
    Query query = new Query()
      .organizationId(organizationId)
      .equal("trigger.descriptorId", id);
    Update update = new Update()
      .unset("trigger");
    
    dbCollection.update("delete-triggers-by-trigger-descriptor", query.get(), update.get());
  }

  /**
   * Builds a case title from the workflow name and the given number, for example "Onboarding" and
   * 7 give "Onboarding #7". A blank or whitespace-only name falls back to the translated "Unnamed
   * case".
   */
  public String getNextCaseName(String editorWorkflowId, Integer caseNumber) {
    ObjectId organizationId = RequestContext.current().getAuthenticatedOrganizationId();
    BasicDBObject workflowNameObject = getWorkflowName(editorWorkflowId, organizationId);
    String workflowName = (String) workflowNameObject.get("name");
    
    if (StringUtil.isNullOrWhitespace(workflowName)) {
      workflowName = I18nUtil.i18n("Unnamed case");
    }

    return workflowName + " #" + caseNumber;
  }
  
  /**
   * Takes the organization from the current request, so a workflow of another organization yields
   * null.
   */
  public Integer getCaseNumber(String editorWorflowId) {
    ObjectId orgId = RequestContext.current().getAuthenticatedOrganizationId();
    return incrementCaseNumber(editorWorflowId, orgId);
  }

  /**
   * Atomically increments nextCaseNumber in one findAndModify, so concurrent case creations do not
   * read the same counter value.
   */
  private Integer incrementCaseNumber(String editorWorkflowId, ObjectId organizationId) {
    // Find workflow and increase case nr
    BasicDBObject query = createQuery(new ObjectId(editorWorkflowId))
        .organizationId(organizationId)
        .get();

    BasicDBObject update = new Update()
    .inc("nextCaseNumber", 1).get();

    BasicDBObject fields = new Fields()
        .include("nextCaseNumber")
        .get();

    // Only nextCaseNumber is projected into the returned document.
    BasicDBObject caseNumberObject = dbCollection.findAndModify("get-next-case-nr", query, update, fields);
    // Going through Number accepts any stored numeric type before narrowing to int; null means no
    // workflow matched.
    return caseNumberObject != null ? (Integer) ((Number) caseNumberObject.get("nextCaseNumber")).intValue() : null;
  }

  /**
   * Returns the raw document holding only the name, or null when the workflow is not found in that
   * organization.
   */
  private BasicDBObject getWorkflowName(String editorWorkflowId, ObjectId orgId) {
    BasicDBObject query = createQuery(new ObjectId(editorWorkflowId))
        .organizationId(orgId)
        .get();

    BasicDBObject fields = new Fields()
        .include("name")
        .get();

    return dbCollection.findOne("get-workflow-name", query, fields);
  }

  /**
   * A null id returns null without a query. The lookup has no organization filter and loads only
   * the fields that case lists need.
   */
  public EditorWorkflow findEditorWorkflowForCaseSummaries(String editorWorkflowId) {
    if (editorWorkflowId == null) {
      return null;
    }
    
    Fields fields = new Fields()
        .include("_id")
        .include("name")
        .include("caseColumns")
        .include("variables");

    Query query = new Query()._id(new ObjectId(editorWorkflowId));
    BasicDBObject dbEditorWorkflow = dbCollection.findOne("find-editor-workflow-for-case-summaries", query.get(), fields.get());
    return mongoToEditorWorkflow(dbEditorWorkflow);
  }
  
  /**
   * Loads just the id and name for a case detail view; like the summary lookup, it has no
   * organization filter.
   */
  public EditorWorkflow findEditorWorkflowForCaseDetail(String editorWorkflowId) {
    if (editorWorkflowId == null) {
      return null;
    }
    
    Fields fields = new Fields()
        .include("_id")
        .include("name");

    Query query = new Query()._id(new ObjectId(editorWorkflowId));
    BasicDBObject dbEditorWorkflow = dbCollection.findOne("find-editor-workflow-for-case-detail", query.get(), fields.get());
    return mongoToEditorWorkflow(dbEditorWorkflow);
  }
  
  /**
   * Always projects _id and name, plus any fields the caller names.
   */
  public Map<String, EditorWorkflow> findEditorWorkflowsForCaseInfos(Collection<ObjectId> editorWorkflowIds, String... additionalFields) {
    
    Fields fields = new Fields()
        .include("_id")
        .include("name")
        .include(additionalFields);

    return findEditorWorkflows("find-editor-workflows-for-case-infos", editorWorkflowIds, fields);
  }

  /**
   * Returns an empty map without a query for a null or empty id collection; that map cannot be
   * modified.
   */
  public Map<String, EditorWorkflow> findEditorWorkflows(String description, Collection<ObjectId> editorWorkflowIds, Fields fields) {
    if ((editorWorkflowIds==null)||(editorWorkflowIds.isEmpty())) {
      return Collections.emptyMap();
    }
    
    Query query = new Query()
      ._ids(editorWorkflowIds);
    
    Map<String, EditorWorkflow> editorWorfklows = new HashMap<>();

    DBCursor cursor = dbCollection.find(description, query.get(), fields.get());
    while (cursor.hasNext()) {
      BasicDBObject dbEditorWorkflow = (BasicDBObject) cursor.next();
      EditorWorkflow editorWorkflow = mongoToEditorWorkflow(dbEditorWorkflow);
      // The key is the hex string of _id, read after conversion; mongoToEditorWorkflow removes
      // only organizationId, so _id is still present. A document that fails to convert still gets
      // its key, with a null value.
      String editorWorkflowId = dbEditorWorkflow.get("_id").toString();
      editorWorfklows.put(editorWorkflowId, editorWorkflow);
    }
    return editorWorfklows;
  }

  /**
   * Lists the ids of all workflows in the current request's organization as strings, loading only
   * _id.
   */
  public List<String> findEditorWorkflowIds() {
    ObjectId organizationId = RequestContext.current().getAuthenticatedOrganizationId();
    Query query = new Query()
      .equal("organizationId", organizationId);
    
    Fields fields = new Fields()
        .include("_id");
    
    List<String> editorWorkflowIds = new ArrayList<>();

    DBCursor cursor = dbCollection.find("find-editor-workflow-ids", query.get(), fields.get());
    while (cursor.hasNext()) {
      BasicDBObject dbEditorWorkflow = (BasicDBObject) cursor.next(); 
      editorWorkflowIds.add(dbEditorWorkflow.get("_id").toString());
    }
    return editorWorkflowIds;
  }

  /**
   * Writes only the runtime state of a time trigger (events, occurrences, last run) and leaves the
   * rest of the trigger untouched. A null last execution time is stored as null.
   */
  public void updateTimeTriggerEvents(ObjectId editorWorkflowId, TimeTrigger timeTrigger) {
    BasicDBList dbEvents = (BasicDBList)mongoMapper.write(timeTrigger.getEvents());
    LocalDateTime lastTimeExecuted = timeTrigger.getLastTimeExecuted();
    Date lastTimeExecutedDate = lastTimeExecuted!=null ? lastTimeExecuted.toDate() : null;
    BasicDBObject query = new BasicDBObject("_id", editorWorkflowId);
    BasicDBObject update = new Update()
        .set("trigger.events", dbEvents)
        .set("trigger.occurences", timeTrigger.getOccurences())
        .set("trigger.lastTimeExecuted", lastTimeExecutedDate)
        .get();
    dbCollection.update("update-time-trigger-events", query, update);
  }

  // convenience methods //////////////////////////////////////////////////////

  public BasicDBObject editorWorkflowToMongo(EditorWorkflow editorWorkflow) {
    // A null workflow maps to null instead of being passed to WorkflowStore.
    if (editorWorkflow==null) {
      return null;
    }
    BasicDBObject dbEditorWorkflow = resolve(WorkflowStore.class).workflowApiToMongo(editorWorkflow); 
    return dbEditorWorkflow; 
  }
  
  /**
   * Errors while converting are logged and turned into null, so list readers skip broken documents
   * instead of failing the whole request.
   */
  public EditorWorkflow mongoToEditorWorkflow(BasicDBObject dbEditorWorkflow) {
    try {
      if (dbEditorWorkflow==null) {
        return null;
      }
      // remove() changes the caller's document: organizationId is taken out before the generic
      // conversion and then set on the result directly.
      ObjectId organizationId = (ObjectId) dbEditorWorkflow.remove("organizationId");
      EditorWorkflow editorWorkflow = resolve(WorkflowStore.class).mongoToWorkflowApi(dbEditorWorkflow, EditorWorkflow.class);
      // the organization id is taken out of the document and set from the db value
      if (organizationId!=null) {
        Organization.setOrganizationId(editorWorkflow, organizationId);
      }
      return editorWorkflow;
    } catch (Exception e) {
      // The document is known to be non-null here, so reading its _id for the log message is
      // possible.
      log.error("Error deserialising editor workflow " + dbEditorWorkflow.getString("_id"), e);
      return null;
    }
  }
  
  /**
   * Exposes the collection the store currently works on, including one set through
   * setDbCollection.
   */
  @Override
  public MongoCollection getDbCollection() {
    return dbCollection;
  }

  /**
   * Replaces the collection used by every method that reads the dbCollection field.
   */
  public void setDbCollection(MongoCollection builderWorkflowsCollection) {
    this.dbCollection = builderWorkflowsCollection;
  }

  /**
   * Gathers the distinct source workflow ids of all tasks, loads them with a single query, and
   * attaches each workflow to its tasks. A task whose source workflow is not found gets null.
   */
  public void loadWorkflows(Collection<TaskSummary> tasks) {
    Set<ObjectId> sourceWorkflowIds = tasks
        .stream()
        .map(task -> task.getSourceWorkflowId())
        .filter(id -> id != null)
        .map(id -> new ObjectId(id))
        .collect(Collectors.toSet());
    // The empty case is guarded here as well, so an empty id set never triggers a query.
    Map<String, EditorWorkflow> sourceWorkflows = sourceWorkflowIds.isEmpty() ? new HashMap<>() : findEditorWorkflowsForCaseInfos(sourceWorkflowIds);
    // The lookup key is the task's id string, which must match the hex form produced by
    // ObjectId.toString in findEditorWorkflows.
    tasks.stream()
      .filter(task -> task.getSourceWorkflowId() != null)
      .forEach(task -> task.sourceWorkflow = sourceWorkflows.get(task.getSourceWorkflowId()));
  }
    
}
