/*
 * Stores and queries workflow tasks in the "tasks" collection and keeps their view-access entries
 * in line with assignment changes. Lookups add the organization, access actions and field
 * projections to a query built from the task id or case id. Writes go through update or
 * findAndModify and stamp "lastUpdated". When a task's user or group assignee changes,
 * updateRoleAssignmentAndImplicitView writes the role variable back to the locked workflow
 * instance. It then grants or revokes "implicitView" on the task, cascades that change to the
 * owning case through CaseStore, and repeats the work for the other open tasks of the same role in
 * the case.
 */
package com.zenretor.product.db.stores;

import com.zenretor.controllers.model.CandidatesDetail;
import com.zenretor.db.RequestLogger;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.mongo.Index;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.acl.AccessIdentity;
import com.zenretor.product.acl.GroupIdentity;
import com.zenretor.product.acl.UserIdentity;
import com.zenretor.product.db.Fields;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.form.FormInstance;
import com.zenretor.product.task.CandidateContainer;
import com.zenretor.product.task.Task;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.EqualsUtil;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.impl.WorkflowEngineImpl;
import com.zenretor.workflow.impl.util.Lists;
import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDateTime;

/**
 * Persists Task entities through the generic store, which supplies the mapper, query and update
 * helpers used below.
 */
public class TaskStore extends AbstractGenericStore<Task> {

  /**
   * Binds this store to the "tasks" collection.
   */
  public TaskStore() {
    super("tasks");
  }
  
  /**
   * The single compound index serves lookups by organization and source workflow, split by
   * completion state, with the most recently updated tasks first.
   */
  @Override
  public List<Index> getIndexes() {
    return Lists.of(
      new Index()
        .ascending("organizationId")
        .ascending("sourceWorkflowId")
        .ascending("completed")
        .descending("lastUpdated")
    );
  }

  @Override
  protected String getEntityName() {
    return "task";
  }
  
  @Override
  protected Class<Task> getEntityClass() {
    return Task.class;
  }
  
  @Override
  public boolean isAccessibleFromReporting() {
    return true;
  }

  /**
   * Builds a patch scoped to the original task's id and lets each requested update apply itself to
   * it; updateTask then runs it.
   */
  public Patch createPatch(Task original, PatchUpdate<Task> patchUpdate) {
    Query query = createQuery(original.getId());
    Patch patch = new Patch(mongoMapper, patchUpdate.jsonUpdates, original, query);
    patchUpdate.updates.applyPatches(patch);
    return patch;
  }

  /**
   * Runs the patch's query and update atomically and returns the task that findAndModify yields.
   */
  public Task updateTask(Patch patch) {
    return findAndModify("update-task", patch.getQuery(), patch.getUpdate());
  }

  /**
   * Looks up by id and the organization condition that the query's no-argument organizationId
   * adds, with no access check.
   */
  public Task find(ObjectId taskId) {
    return findUnrestricted(createQuery(taskId).organizationId());
  }

  public Task find(ObjectId taskId, ObjectId organizationId) {
    Query query = createQuery(taskId)
      .equal("organizationId", organizationId);
    return findUnrestricted(query);
  }

  /**
   * Uses the organization and user authenticated on the current request, so it needs an active
   * RequestContext.
   */
  public Task findForView(ObjectId taskId) {
    RequestContext requestContext = RequestContext.current();
    return findForView(taskId, requestContext.getAuthenticatedOrganization(), requestContext.getAuthenticatedUser());
  }
  
  /**
   * Matches only if the user holds "view" or "implicitView" on the task within the organization.
   */
  public Task findForView(ObjectId taskId, Organization organization, User user) {
    return findUnrestricted(createQuery(taskId, organization, user, "view", "implicitView"));
  }

  /**
   * Returns a partial task holding only the access list, case id and name, plus whatever the
   * mapper always loads. The other fields stay unset.
   */
  public Task findForViewSummary(ObjectId taskId, Organization organization, User user) {
    // Only loads the summary fields of the task
    Query query = createQuery(taskId, organization, user, "view", "implicitView");
    Fields fields = new Fields()
      .include("access")
      .include("caseId")
      .include("name");
    return findTask(query, fields);
  }

  public Task findForEdit(ObjectId taskId) {
    RequestContext requestContext = RequestContext.current();
    return findForEdit(taskId, requestContext.getAuthenticatedOrganization(), requestContext.getAuthenticatedUser());
  }
  
  /**
   * Requires the "edit" action, so implicit view rights alone are not enough to load the task.
   */
  public Task findForEdit(ObjectId taskId, Organization organization, User user) {
    return findUnrestricted(createQuery(taskId, organization, user, "edit"));
  }

  /**
   * Open tasks have no "completed" field at all. Completion sets it to true and reopening unsets
   * it, so absence rather than false marks an open task.
   */
  public Task findUncomplete(ObjectId taskId, ObjectId organizationId) {
    Query query = new Query()
      ._id(taskId)
      .equal("organizationId", organizationId)
      .doesNotExist("completed");
    return findUnrestricted(query);
  }
  
  public List<Task> findAllUncompletedForCase(ObjectId caseId, ObjectId organizationId) {
    Query query = new Query()
      .equal("caseId", caseId)
      .equal("organizationId", organizationId)
      .doesNotExist("completed");
    return findTasks(query);
  }
  
  /**
   * Loads the full document; a null Fields projection means no field restriction.
   */
  private Task findUnrestricted(Query query) {
    return findTask(query, null);
  }

  private Task findTask(Query query, Fields fields) {
    return findEntity("find-task", query, fields, Task.class);
  }

  public List<Task> findCaseTasksForView(ObjectId caseId, Organization organization, User user) {
    List<Task> tasks = findTasks(
      new Query()
        .equal("organizationId", organization.id)
        .equal("caseId", caseId)
        .access(user, organization, "view", "implicitView")
      );
    return tasks;
  }

  /**
   * Same filter as findCaseTasksForView but projects to access, caseId and name for lightweight
   * listings.
   */
  public List<Task> findCaseTasksForViewSummary(ObjectId caseId, Organization organization, User user) {
    Query query = new Query()
      .equal("organizationId", organization.id)
      .equal("caseId", caseId)
      .access(user, organization, "view", "implicitView");
    Fields fields = new Fields()
      .include("access")
      .include("caseId")
      .include("name");
    return findTasks(query, fields, Task.class);
  }

  /**
   * Combines id, organization and access filters and limits paging to the first result, because an
   * id matches at most one task.
   */
  private Query createQuery(ObjectId taskId, Organization organization, User user, String... requestedAccessActions) {
    return createQuery(taskId)
      .equal("organizationId", organization.id)
      .access(user, organization, requestedAccessActions)
      .page(0, 1);
  }

  /**
   * Uses the access overload without an explicit user or organization, so the identity comes from
   * what the query helper resolves itself.
   */
  public List<Task> findByIds(List<ObjectId> taskIds, String... requestedAccessActions) {
    return findTasks(createQuery()
      ._ids(taskIds)
      .access(requestedAccessActions));
  }

  /**
   * A null task is ignored and null returned. Otherwise the task is cached for the request and
   * stamped with the current time before the insert writes it.
   */
  @Override
  public Task insert(Task task) {
    if (task!=null) {
      RequestContext.cachePut(task);
      task.setLastUpdated(Time.now());
      return super.insert(task);
    }
    return null;
  }

  /**
   * Sets only the assignee; view access and role propagation are handled separately by
   * updateRoleAssignmentAndImplicitView.
   */
  public Task assignTask(ObjectId taskId, ObjectId assigneeId) {
    Query query = createQuery(taskId);
    Update update = new Update()
      .set("assigneeId", assigneeId)
      .set("lastUpdated", Time.now().toDate());
    return findAndModify("assign-task", query, update);
  }

  /**
   * Gives the same assignee to every other open task in the case that shares the role variable.
   * The notEqual on _id keeps the triggering task out of the update.
   */
  public void assignOtherOpenRoleTasks(ObjectId assigneeId, String roleVariableId, Task task) {
    if (task.getCaseId() == null) {
      // Unable to identify other tasks within the same case if this task is not in a case
      return;
    }
    Query query = createQuery()
      .organizationId(task.getOrganizationId())
      .equal("caseId", task.getCaseId())
      .equal("roleVariableId", roleVariableId)
      .doesNotExist("completed")
      .notEqual("_id", task.getId());
    Update update = createUpdate()
      .set("assigneeId", assigneeId)
      .set("lastUpdated", Time.now().toDate());
    update("assign-other-role-task", query, update, true);
  }

  /**
   * Uses the same filter as assignOtherOpenRoleTasks, so after that update the returned tasks
   * already carry the new assignee.
   */
  public List<Task> findOtherOpenRoleTasks(String roleVariableId, Task task) {
    Query query = createQuery()
      .organizationId(task.getOrganizationId())
      .equal("caseId", task.getCaseId())
      .equal("roleVariableId", roleVariableId)
      .doesNotExist("completed")
      .notEqual("_id", task.getId());
    return findTasks(query);
  }
  
  /**
   * Marks every listed task complete with the shared completion update; an empty set matches
   * nothing.
   */
  public void completeAll(Set<ObjectId> taskIds) {
    Query query = createQuery()
      ._ids(taskIds);
    Update update = getTaskCompleteUpdate();
    update("complete-task", query, update, true);
  }
  
  /**
   * Stores the serialized form only when one is given, alongside the standard completion fields.
   */
  public void completeTask(ObjectId taskId, FormInstance formInstance) {
    BasicDBObject dbFormInstance = (BasicDBObject) mongoMapper.write(formInstance);
    Query query = createQuery(taskId);
    Update update = getTaskCompleteUpdate();
    // The form is only stored when a form instance is given
    if (formInstance != null) {
      update.set("form", dbFormInstance);
    }
    update("complete-task", query, update);
  }

  /**
   * Completion sets "completed" to true and refreshes lastUpdated. It also removes
   * "activityInstanceMessage" and "hasForm", so completed tasks no longer carry those fields.
   */
  protected Update getTaskCompleteUpdate() {
    return createUpdate()
      .set("completed", true)
      .set("lastUpdated", Time.now().toDate())
      .unset("activityInstanceMessage")
      .unset("hasForm");
  }

  /**
   * Unlike completeTask, this keeps "activityInstanceMessage" and "hasForm" and stores no form.
   */
  public void completeTaskAgain(ObjectId taskId) {
    Query query = createQuery(taskId);
    Update update = createUpdate()
      .set("completed", true)
      .set("lastUpdated", Time.now().toDate());
    update("complete-task-again", query, update);
  }
  
  /**
   * Appends the subtask's id to the parent's "subtaskIds" and returns the task from findAndModify.
   * Push does not deduplicate, so adding the same subtask twice lists it twice.
   */
  public Task addSubtask(ObjectId parentId, Task subtask) {
      ObjectId subtaskId = subtask.getId();
      Query query = createQuery(parentId);
      Update update = createUpdate()
        .push("subtaskIds", subtaskId)
        .set("lastUpdated", Time.now().toDate());
      return findAndModify("add-subtask", query, update);
  }

  /**
   * Projects only the fields needed for case summaries and indexes the results by task id. Ids
   * with no matching task are simply absent from the map.
   */
  public Map<ObjectId,Task> findTaskMapForCaseSummaries(Collection<ObjectId> taskIds) {
    Map<ObjectId, Task> taskMap = new HashMap<>();
    Query query = createQuery()
        ._ids(taskIds);
    Fields fields = new Fields()
        .include("access")
        .include("name")
        .include("completed")
        .include("canceled");
    List<Task> taskList = findTasks(query, fields, Task.class);
    for (Task task : taskList) {
      taskMap.put(task.getId(), task);
    }
    return taskMap;
  }

  public List<Task> findOpenCaseTasks(ObjectId organizationId, ObjectId caseId) {
    return findTasks(
        createQuery()
          .equal("organizationId", organizationId)
          .equal("caseId", caseId)
          .doesNotExist("completed"));
  }
  
  /**
   * A null completed flag leaves completion unfiltered. Otherwise trueOrDoesNotExist picks
   * completed or open tasks, matching the true-or-absent convention.
   */
  public <T extends Task> List<T> findCaseTaskForView(ObjectId organizationId, ObjectId caseId, Boolean completed, Class<T> taskClass) {
    return findTasks(createQuery()
        .equal("organizationId", organizationId)
        .equal("caseId", caseId)
        .access("view", "implicitView")
        .trueOrDoesNotExist("completed", completed), null, taskClass);
  }
  
  public List<Task> findTasks(Query query) {
    return findTasks(query, null, Task.class);
  }

  public <T extends Task> List<T> findTasks(Query query, Fields fields, Class<T> taskClass) {
    return findEntities("find-tasks", query, fields, taskClass);
  }
  
  /**
   * The source workflow id is stored as a string, so the editor workflow ObjectId is converted
   * with toString before matching.
   */
  public List<ObjectId> findTaskIdsByEditorWorkflowId(ObjectId organizationId, ObjectId editorWorkflowId) {
    Query query = new Query()
      .equal("organizationId", organizationId)
      .equal("sourceWorkflowId", editorWorkflowId.toString());
    return distinct("find-task-ids-by-editor-workflow-id", "_id", query, ObjectId.class);
  }

  /**
   * The LinkedHashMap keeps tasks in discovery order, depth first: each subtask is followed by its
   * own descendants.
   */
  public Map<ObjectId, Task> collectSubtaskMapRecursive(Task task) {
    Map<ObjectId, Task> taskMap = new LinkedHashMap<>();
    collectTaskMapRecursive(taskMap, task.getSubtaskIds());
    return taskMap;
  }
  
  /**
   * Issues one query per list of subtask ids and recurses into each result. A task reached twice
   * is put again under the same key.
   */
  public void collectTaskMapRecursive(Map<ObjectId, Task> collector, List<ObjectId> subtaskIds) {
    // If there are no subtask IDs, we have reached the last branch
    if (subtaskIds == null || subtaskIds.isEmpty()) {
      return;
    }
    // Only ids that match a stored task come back, so dangling subtask ids are dropped without
    // error.
    List<Task> subtasks = findTasks(new Query()._ids(subtaskIds));
    for (Task subtask : subtasks) {
      collector.put(subtask.getId(), subtask);
      collectTaskMapRecursive(collector, subtask.getSubtaskIds());
    }
  }

  /**
   * Counts open tasks (no "completed" field) in the case; any count above zero means the case
   * still has work.
   */
  public boolean caseHasOpenTasks(ObjectId caseId) {
    return 0 < count("count-open-case-tasks",
      createQuery()
        .equal("caseId", caseId)
        .doesNotExist("completed"));
  }
  
  /**
   * Removes every task of the case in the organization, completed or not.
   */
  public void deleteByCaseId(ObjectId organizationId, ObjectId caseId) {
    Query query = createQuery()
      .organizationId(organizationId)
      .equal("caseId", caseId);
    deleteEntity("delete-case-tasks", query);
  }
  
  public void deleteByCaseIds(ObjectId organizationId, Collection<ObjectId> caseIds) {
    Query query = createQuery()
      .organizationId(organizationId)
      .in("caseId", caseIds);
    deleteEntity("delete-case-tasks", query);
  }
  
  /**
   * A null TaskQuery is treated as an empty one, which yields a query with no conditions.
   */
  protected Query createDbQuery(TaskQuery taskQuery, String... requestedAccessActions) {
    if (taskQuery==null) {
      taskQuery = new TaskQuery();
    }

    Query query = new Query();
    if (taskQuery.getTaskId()!=null) {
      query._id(taskQuery.getTaskId());
    }
    if (taskQuery.getTaskName()!=null) {
      // The task name is compiled as a regular expression, so a name containing regex
      // metacharacters matches as a pattern, not literally.
      query.equal("name", Pattern.compile(taskQuery.getTaskName()));
    }
    // True matches completed tasks. False matches tasks lacking the field, following the
    // convention that "completed" is true or absent.
    if (taskQuery.getCompleted()!=null) {
      if (taskQuery.getCompleted()) {
        query.equal("completed", true);
      } else {
        query.doesNotExist("completed");
      }
    }
    // Each selected due-date filter adds one clause, and the clauses are OR-ed. Selecting OVERDUE
    // and NOT_DUE therefore matches tasks due before today or with no due date.
    if (!taskQuery.getDueDates().isEmpty()) {
      BasicDBList clauses = new BasicDBList();
      // All boundaries are measured from midnight at the start of the current day in the default
      // time zone.
      LocalDateTime today = new DateTime().withTimeAtStartOfDay().toLocalDateTime();
      Date overdueDate = today.toDate(); 
      Date tomorrow = today.plusDays(1).toDate();
      // Start of next week. On a Wednesday, one week later is the next Wednesday, and moving to
      // Monday in that Monday-based week gives the coming Monday. On a Sunday the result is the
      // next day.
      Date restOfWeek = today.plusWeeks(1).withDayOfWeek(DateTimeConstants.MONDAY).toDate(); 
      if (taskQuery.getDueDates().contains(TaskQuery.DueDateFilter.OVERDUE)) {
        clauses.add(new BasicDBObject("dueDate", new BasicDBObject("$lt", overdueDate)));
      }
      if (taskQuery.getDueDates().contains(TaskQuery.DueDateFilter.TODAY)) {
        throw new RuntimeException("TODO");        
      }
      if (taskQuery.getDueDates().contains(TaskQuery.DueDateFilter.THIS_WEEK)) {
        throw new RuntimeException("TODO");
      }
      if (taskQuery.getDueDates().contains(TaskQuery.DueDateFilter.LATER)) {
        clauses.add(new BasicDBObject("dueDate", new BasicDBObject("$gte", restOfWeek)));
      }
      if (taskQuery.getDueDates().contains(TaskQuery.DueDateFilter.NOT_DUE)) {
        clauses.add(new BasicDBObject("dueDate", new BasicDBObject("$exists", false)));
      }
      query.or(clauses);
    }
    return query;
  }

  /**
   * Compares the task's current user and group assignees with the previous ones and adjusts
   * "implicitView" grants only for the side that changed.
   */
  public void updateAssigneeViewAccess(Task task, ObjectId previousAssigneeId, ObjectId previousAssigneeGroupId) {
    // If there is no access list, we have no view access to update
    if (task.getAccess() == null) {
      return;
    }

    // isEqualNull treats two nulls as equal, so a task that stays unassigned is not treated as
    // changed.
    if (userAssignmentChanged(previousAssigneeId, task)) {
      if (previousAssigneeLostImplicitAccess(previousAssigneeId, task)) {
        // Revoking goes through removeImplicitAccess, which leaves identities holding explicit
        // "view" untouched.
        removeImplicitAccess(task, new UserIdentity(previousAssigneeId));
      }
      if (newAssigneeGainedImplicitAccess(task)) {
        addImplicitAccess(task, new UserIdentity(task.getAssigneeId()));
      }
    }

    if (groupAssignmentChanged(previousAssigneeGroupId, task)) {
      if (previousAssigneeGroupLostImplicitAccess(previousAssigneeGroupId, task)) {
        removeImplicitAccess(task, new GroupIdentity(previousAssigneeGroupId));
      }
      if (newAssigneeGroupGainedImplicitAccess(task)) {
        addImplicitAccess(task, new GroupIdentity(task.getAssigneeGroupId()));
      }
    }
  }

  private boolean userAssignmentChanged(ObjectId previousAssigneeId, Task task) {
    return !EqualsUtil.isEqualNull(previousAssigneeId, task.getAssigneeId());
  }

  /**
   * True only when a previous assignee existed and the task's implicit-access identities no longer
   * contain that id.
   */
  private boolean previousAssigneeLostImplicitAccess(ObjectId previousAssigneeId, Task task) {
    return previousAssigneeId != null && !hasImplicitAccess(task, previousAssigneeId);
  }

  private boolean newAssigneeGainedImplicitAccess(Task task) {
    return task.getAssigneeId() != null;
  }

  private boolean groupAssignmentChanged(ObjectId previousAssigneeGroupId, Task task) {
    return !EqualsUtil.isEqualNull(previousAssigneeGroupId, task.getAssigneeGroupId());
  }

  private boolean previousAssigneeGroupLostImplicitAccess(ObjectId previousAssigneeGroupId, Task task) {
    return previousAssigneeGroupId != null && !hasImplicitAccess(task, previousAssigneeGroupId);
  }

  private boolean newAssigneeGroupGainedImplicitAccess(Task task) {
    return task.getAssigneeGroupId() != null;
  }
  
  /**
   * Revokes the identity's implicit view inherited from this task in the database and in the
   * loaded access list. It then cascades to the owning case unless the task is itself a case.
   */
  private void removeImplicitAccess(Task task, AccessIdentity accessIdentity) {
    // Identities with explicit view access keep their access
    if (!task.hasAccess(accessIdentity, "view")) {
      ObjectId organizationId = task.getOrganizationId();
      Query query = new Query()
        ._id(task.getId())
        .organizationId(organizationId);
      AccessControlList.updateDeleteInheritedAccess(this, query, "implicitView", accessIdentity.getId(), task.getId());
      
      // Keep access list up to date
      if (task.getAccess() != null) {
        // Mirrors the database change on the in-memory list so later checks on this same object
        // see the revoked permission.
        task.getAccess().removeInheritedPermission(accessIdentity.getId(), "implicitView", task.getId());
      }
      
      if (task.getCaseId() != null && !task.isCase()) {
        // Cascade through case
        resolve(CaseStore.class).updateDeleteImplicitViewAccess(organizationId, task.getCaseId(), accessIdentity.getId(), task.getId());
      }
    }
  }

  /**
   * Records the grant as inherited from this task's id. removeImplicitAccess uses that same id to
   * withdraw exactly this grant later.
   */
  private void addImplicitAccess(Task task, AccessIdentity accessIdentity) {
    ObjectId organizationId = task.getOrganizationId();
    Query query = new Query()
      ._id(task.getId())
      .organizationId(organizationId);
    AccessControlList.updateAddInheritedAccess(this, query, "implicitView", accessIdentity, task.getId());

    // Keep access list up to date
    if (task.getAccess() != null) {
      task.getAccess().inheritedPermission(accessIdentity, "implicitView", task.getId());
    }

    if (task.getCaseId() != null && !task.isCase()) {
      // Cascade through case
      resolve(CaseStore.class).updateAddImplicitViewAccess(organizationId, task.getCaseId(), accessIdentity, task.getId());
    }
  }

  /**
   * Public variant used by updateViewAccess. It returns early when the task has no access list and
   * always cascades to the task's case id.
   */
  public void updateAddImplicitViewAccess(ObjectId organizationId, Task task, AccessIdentity changedAccessIdentity) {
    if (task.getAccess() == null) {
      return;
    }
    Query query = new Query()
      ._id(task.getId())
      .organizationId(organizationId);
    AccessControlList.updateAddInheritedAccess(this, query, "implicitView", changedAccessIdentity, task.getId());

    // Keep access list up to date
    task.getAccess().inheritedPermission(changedAccessIdentity, "implicitView", task.getId());

    // Cascade through case
    CaseStore caseStore = resolve(CaseStore.class);
    caseStore.updateAddImplicitViewAccess(organizationId, task.getCaseId(), changedAccessIdentity, task.getId());
  }
  
  /**
   * Counterpart of updateAddImplicitViewAccess. It removes only the "implicitView" permission
   * inherited from this task, in the database, in memory and on the case.
   */
  public void updateDeleteImplicitViewAccess(ObjectId organizationId, Task task, ObjectId changedIdentityId) {
    if (task.getAccess() == null) {
      return;
    }
    Query query = new Query()
      ._id(task.getId())
      .organizationId(organizationId);
    AccessControlList.updateDeleteInheritedAccess(this, query, "implicitView", changedIdentityId, task.getId());

    // Keep access list up to date
    task.getAccess().removeInheritedPermission(changedIdentityId, "implicitView", task.getId());

    // Cascade through case
    resolve(CaseStore.class).updateDeleteImplicitViewAccess(organizationId, task.getCaseId(), changedIdentityId, task.getId());
  }
  
  /**
   * A linear scan over the task's implicit-access identities comparing ids. A null id always
   * yields false.
   */
  private boolean hasImplicitAccess(Task task, ObjectId identityId) {
    if (identityId != null) {
      Set<AccessIdentity> identities = task.getImplicitAccessIdentities();
      for (AccessIdentity identity : identities) {
        if (identityId.equals(identity.getId())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Canceling sets both "canceled" and "completed", so canceled tasks drop out of every query that
   * looks for open tasks. Tasks already completed are left as they are.
   */
  public void cancelCaseTasks(ObjectId organizationId, ObjectId caseId) {
    Query query = createQuery()
      .equal("organizationId", organizationId)
      .equal("caseId", caseId)
      .doesNotExist("completed");
    Update update = createUpdate()
      .set("canceled", true)
      .set("completed", true)
      .set("lastUpdated", Time.now().toDate());
    update("cancel-case-tasks", query, update, true);
  }

  /**
   * Same push as addSubtask, but returns the update's boolean result instead of the updated task.
   */
  public boolean addTask(ObjectId parentId, ObjectId taskId) {
    Query query = createQuery(parentId);
    Update update = new Update()
        .push("subtaskIds", taskId)
        .set("lastUpdated", Time.now().toDate());
    return update("add-task", query, update);
  }

  /**
   * First strips the user from access entries under "access." and from candidateIds on all tasks
   * of the organization. A second update then unsets assigneeId only where the user is the
   * assignee.
   */
  public void deleteUserFromTasks(Organization organization, ObjectId userId) {
    Query tasksForOrg = createQuery().organization(organization);
    
    Update update = AccessControlList.removeUserAccess(new Update(), userId, "access.")
      .pull("candidateIds", userId);
    update("delete-user-from-tasks", tasksForOrg, update, true);
    
    // Assigned user is removed
    Query tasksAssignedToUserQuery = createQuery()
      .organization(organization)
      .equal("assigneeId", userId);
    update("delete-user-from-tasks", tasksAssignedToUserQuery, createUpdate().unset("assigneeId"), true);    
  }
  
  /**
   * Group counterpart of deleteUserFromTasks: removes group access and candidate-group entries,
   * then unsets assigneeGroupId where it matches.
   */
  public void deleteGroupFromTasks(Organization organization, ObjectId groupId) {
    Query tasks = createQuery().organization(organization);
    
    Update update = AccessControlList.removeGroupAccess(createUpdate(), groupId, "access.")
				                     .pull("candidateGroupIds", groupId);
    update("delete-group-from-tasks", tasks, update, true);
    
    Query tasksAssignedToGroup = createQuery().organization(organization)
                                              .equal("assigneeGroupId", groupId);
    update("delete-assignee-group", tasksAssignedToGroup, new Update().unset("assigneeGroupId"), true);
    
  }
  
  /**
   * Unsets both "completed" and "canceled", so a canceled task is also reopened and again matches
   * open-task queries.
   */
  public void reopenTask(ObjectId organizationId, ObjectId taskId) {
    Query query = createQuery(taskId)
      .organizationId(organizationId);                  
    Update update = createUpdate()
      .unset("completed")
      .unset("canceled")
      .set("lastUpdated", Time.now().toDate());
    
    update("update-task-reopen", query, update);
  }

  /**
   * The order matters. The role variable is written to the workflow instance first, then the
   * task's own view access is adjusted, then the change spreads to the other open tasks of the
   * same role.
   */
  public void updateRoleAssignmentAndImplicitView(Task task, ObjectId previousAssigneeId, ObjectId previousAssigneeGroupId) {
    WorkflowInstanceId workflowInstanceId = task.getWorkflowInstanceId();
    String roleVariableId = task.getRoleVariableId();
    String activityInstanceId = task.getActivityInstanceId();
    ObjectId assigneeId = task.getAssigneeId();
    // The workflow is only touched when the task is linked to a workflow instance, an activity
    // instance and a role variable, and the user assignee actually changed.
    if (workflowInstanceId != null && activityInstanceId != null && roleVariableId != null && !EqualsUtil.isEqualNull(previousAssigneeId, assigneeId)) {
      RequestLogger.setProcessInstanceId(workflowInstanceId);
      // The instance is locked before the variable is set, and flushAndUnlock both saves and
      // releases it. Between these calls no other writer can change the instance.
      WorkflowInstanceImpl workflowInstance = resolve(WorkflowEngineImpl.class).lockWorkflowInstanceWithRetry(workflowInstanceId);
      ActivityInstanceImpl activityInstance = workflowInstance.findActivityInstance(activityInstanceId);
      activityInstance.setVariableValue(roleVariableId, assigneeId);
      resolve(WorkflowEngineImpl.class).getWorkflowInstanceStore().flushAndUnlock(workflowInstance);

    }
    updateAssigneeViewAccess(task, previousAssigneeId, previousAssigneeGroupId);
    // Propagation needs a case, because the other role tasks are found by case id. A task outside
    // a case only updates its own access.
    if (roleVariableId != null && task.getCaseId() != null && !EqualsUtil.isEqualNull(previousAssigneeId, assigneeId)) {
      assignOtherOpenRoleTasks(assigneeId, roleVariableId, task);
      
      // Update assignee view access for all other tasks that are now assigned or unassigned
      List<Task> otherTasks = findOtherOpenRoleTasks(roleVariableId, task);
      for (Task otherTask : otherTasks) {
        // Each other task was reassigned by assignOtherOpenRoleTasks, so it shares the previous
        // assignee passed in here and gets the same grant and revoke.
        updateAssigneeViewAccess(otherTask, previousAssigneeId, previousAssigneeGroupId);
      }
    }
  }
  
  /**
   * Update the view access for the given task on its related entities. Performs updates if new identities are granted
   * view access, or existing ones are revoked.
   * 
   * @param previousAccessIdentities set of identities that had view access before the task was altered
   * @param task task entity that was recently modified
   */
  public void updateViewAccess(Task task, Set<AccessIdentity> previousAccessIdentities) {
    // If there is no access list, we have no view access to update
    if (task.getAccess() != null) {
      // Identities present now but not before are granted; the loop below revokes identities
      // present before but not now.
      Set<AccessIdentity> newAccessIdentities = task.getImplicitAccessIdentities();

      // Check for new identities that were granted view access
      newAccessIdentities.removeAll(previousAccessIdentities);
      for (AccessIdentity ai : newAccessIdentities) {
        updateAddImplicitViewAccess(task.getOrganizationId(), task, ai);
      }

      // Read again so the revocation check compares against the task's current identities, not the
      // set trimmed above.
      newAccessIdentities = task.getImplicitAccessIdentities();
      // Check for previous identities that no longer have view access
      previousAccessIdentities.removeAll(newAccessIdentities);
      for (AccessIdentity ai : previousAccessIdentities) {
        updateDeleteImplicitViewAccess(task.getOrganizationId(), task, ai.getId());
      }
    }
  }
  
  /**
   * Load the candidate users for the given collection of tasks.
   * 
   * Sets the candidates of each task that has candidates to a list of user stubs.
   */
  public <C extends CandidateContainer> void loadCandidates(User actor, Collection<C> tasks) {
    // Tasks without candidates are skipped and keep whatever candidates they already had.
    tasks.stream()
        .filter(CandidateContainer::hasCandidates)
        .forEach(task -> loadCandidates(actor, task));
  }

  /**
   * Load the candidate users for a single task.
   * 
   * Sets the candidates of the task to a list of user stubs.
   */
  public <C extends CandidateContainer> void loadCandidates(User actor, C task) {
    // Null candidate id lists are treated as empty sets.
    UserStore userStore = resolve(UserStore.class);

    // Collect Ids
    Set<ObjectId> candidateIds = new HashSet<>();
    Set<ObjectId> candidateGroupIds = new HashSet<>();
    if (task.getCandidateIds() != null) {
      candidateIds.addAll(task.getCandidateIds());
    }
    
    if (task.getCandidateGroupIds() != null) {
      candidateGroupIds.addAll(task.getCandidateGroupIds());
    }
    
    // Find displayable candidates
    CandidatesDetail candidates = new CandidatesDetail();
    // The count covers all matching users, so it can exceed the number of stubs attached below.
    candidates.count = userStore.countUsersByIdsAndGroupIds(candidateIds, candidateGroupIds);

    // Ensure that the current authenticated user is displayed in the candidates list
    boolean currentUserIsCandidate = candidateIds.contains(actor.id);
    boolean currentUserIsInCandidateGroup = actor.isInAnyGroup(candidateGroupIds);
    // If current user is not in a selected item
    if (!currentUserIsCandidate && !currentUserIsInCandidateGroup) {
      // The actor's id is passed in, and up to 10 stubs are loaded when the actor is not a
      // candidate.
      candidates.addAll(userStore.findStubByIdsAndGroupIds(candidateIds, candidateGroupIds, actor.getId(), "lastName", 10));
    } else {
      // If current user is a candidate user or is in a candidate group
      candidates.add(actor);
      candidateIds.remove(actor.getId());
      candidates.addAll(userStore.findStubByIdsAndGroupIds(candidateIds, candidateGroupIds, actor.getId(), "lastName", 9));
    }
    
    // Update the task with the user stubs
    task.setCandidates(candidates);
  }

}
