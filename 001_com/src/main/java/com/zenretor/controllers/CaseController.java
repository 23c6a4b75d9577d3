/*
 * Serves the REST endpoints for an organization's cases: starting, listing, exporting as CSV,
 * reading, updating, cancelling and deleting cases, plus the case's tasks, events and file
 * attachments. Most handlers first load the case through CaseStore.findForView, via
 * checkCaseViewAccess or checkCaseEditAccess, so a case the actor cannot view answers as not
 * found. Case details are built by createCaseDetail, and event reads by
 * resolveEventVisibilityAndEmbeddedContent. Both load a task map, drop tasks the actor may not see
 * and the events tied to them, gather user and group ids, and bulk-load those identities. Writes
 * record an event in EventStore and add the actor as a case participant carrying a stripped copy
 * of that event.
 */
package com.zenretor.controllers;

import com.zenretor.controllers.model.CaseDetail;
import com.zenretor.controllers.model.CaseSummaries;
import com.zenretor.controllers.model.CaseSummaryCache;
import com.zenretor.controllers.model.File;
import com.zenretor.controllers.model.NewCase;
import com.zenretor.controllers.model.TaskDetail;
import com.zenretor.controllers.model.TaskSummary;
import com.zenretor.db.FileSystem;
import com.zenretor.db.RequestLogger;
import com.zenretor.model.CaseInfo;
import com.zenretor.model.Event;
import com.zenretor.model.Group;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.events.CaseCancelEvent;
import com.zenretor.model.events.DocumentAddEvent;
import com.zenretor.model.events.TaskCancelEvent;
import com.zenretor.model.timer.jobs.CaseReminderJob;
import com.zenretor.mongo.WorkflowInstanceStore;
import com.zenretor.product.acl.CompiledAccessControlList;
import com.zenretor.product.activities.ProductSubProcessImpl;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.stores.ActionInstanceStore;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.product.db.stores.EmailStore;
import com.zenretor.product.db.stores.EventStore;
import com.zenretor.product.db.stores.JobStore;
import com.zenretor.product.db.stores.TaskStore;
import com.zenretor.product.db.stores.identity.GroupStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.export.csv.CaseCSVWriter;
import com.zenretor.product.export.csv.CsvExportContext;
import com.zenretor.product.export.csv.writers.CSVWriter;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.CaseCancellation;
import com.zenretor.product.task.CaseSummaryResolver;
import com.zenretor.product.task.ManualCaseStarter;
import com.zenretor.product.task.Participant;
import com.zenretor.product.task.Task;
import com.zenretor.product.types.CaseIdType;
import com.zenretor.product.types.CustomType;
import com.zenretor.product.types.EmailIdType;
import com.zenretor.rest.Authorized;
import com.zenretor.rest.Body;
import com.zenretor.rest.DefaultLong;
import com.zenretor.rest.Delete;
import com.zenretor.rest.Get;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.rest.PathParam;
import com.zenretor.rest.Post;
import com.zenretor.rest.Put;
import com.zenretor.rest.QueryParam;
import com.zenretor.rest.RequestContext;
import com.zenretor.rest.ResponseContentType;
import com.zenretor.rest.Secured;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.UploadUtil;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.api.query.WorkflowInstanceQuery;
import com.zenretor.workflow.impl.WorkflowEngineImpl;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.ForbiddenException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.exceptions.UnauthorizedException;
import com.zenretor.workflow.impl.json.JsonStreamMapper;
import com.zenretor.workflow.impl.util.Lists;
import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;
import com.google.common.io.CharStreams;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.fileupload.FileItem;
import org.bson.types.ObjectId;

/**
 * Every store, the workflow engine and the file system are looked up through the inherited
 * dependencies field and resolve method, not held in fields, so the controller itself keeps no
 * state between requests.
 */
public class CaseController extends AbstractController {

  /**
   * Starts a case from the posted body through ManualCaseStarter and returns its detail with isNew
   * set to true. With that flag, createCaseDetail takes the case's tasks from the request cache
   * instead of querying TaskStore.
   */
  @Secured
  @Post("/{organizationKey}/cases")
  public CaseDetail startCase(@Authorized User actor, @PathParam("organizationKey") Organization organization, @Body NewCase newCase) {
    Case caze = (newCase != null ? new Case(newCase) : null);

    // The trigger instance is passed separately to the starter and removed from the posted case
    TriggerInstance triggerInstance = newCase.triggerInstance;
    newCase.triggerInstance = null;

    // The starter keeps the workflow instance it creates, so getWorkflowInstance is only
    // meaningful after startCase has run on the same starter.
    ManualCaseStarter caseStarter = new ManualCaseStarter(dependencies, organization, actor);

    // Start a new case with the ID of the Case posted in the body
    caze = caseStarter.startCase(caze, triggerInstance);
    // Tags the rest of this request's logging with the id of the case that was just started.
    RequestLogger.setCaseId(caze.getId());
    // The true isNew flag routes task loading to getTasksFromCache. That method throws if any task
    // id of the new case is not in the request cache.
    return createCaseDetail(caze, caseStarter.getWorkflowInstance(), organization, actor, true, true);
  }

  /**
   * Lists case summaries for the actor. Offset defaults to 0 and page size to 100. The Boolean
   * filters and sorting are handed to the store as given, including null.
   */
  @Secured
  @Get("/{organizationKey}/cases")
  public CaseSummaries getCases(@Authorized User actor, @PathParam("organizationKey") Organization organization,
                                @QueryParam("editorWorkflowId") String editorWorkflowId,
                                @QueryParam("closed") Boolean closed,
                                @QueryParam("canceled") Boolean canceled,
                                @QueryParam("sorting") String sorting,
                                @QueryParam("workflowDeleted") Boolean workflowDeleted,
                                @QueryParam("offset") @DefaultLong(0) Long offset,
                                @QueryParam("pagesize") @DefaultLong(100) Long pagesize,
                                RequestContext ctx) {
    // Shares getCaseSummaries with exportCases, so the list view and the CSV export select cases
    // with the same filters and paging rules.
    CaseSummaryCache caseCache = getCaseSummaries(actor, organization, editorWorkflowId, closed, canceled, sorting, workflowDeleted, offset, pagesize, ctx);
    return new CaseSummaries(caseCache);
  }

  /**
   * Runs in two steps: CaseStore picks the page of cases the actor may see under the filters, then
   * CaseSummaryResolver, set up with organization and actor, turns them into a CaseSummaryCache.
   * That cache holds the columns, user and file maps and the editor workflow used by callers.
   */
  private CaseSummaryCache getCaseSummaries(User actor, Organization organization, String editorWorkflowId, Boolean closed, Boolean canceled, String sorting, Boolean workflowDeleted, Long offset, Long pagesize, RequestContext ctx) {
    // 1. Retrieve cases for current user
    List<Case> cases = resolve(CaseStore.class).findCasesForCaseSummaryByFilter(organization, actor, closed, canceled, editorWorkflowId, workflowDeleted, offset, pagesize, sorting, ctx);
    // 2. Create CaseSummaryResolver with all information it needs
    CaseSummaryResolver resolver = new CaseSummaryResolver(dependencies)
    .organization(organization)
    .actor(actor);

    // 3. Resolve returned cases of step 1. and return CaseSummaryCache
    return resolver.resolve(cases, editorWorkflowId);
  }

  /**
   * Exports the filtered cases as CSV text. It needs the export feature, writes a header and body
   * with email id, custom and case id columns left out, and names the download after the workflow.
   * Offset and page size have no defaults here, so when they are omitted they reach the store as
   * null.
   */
  @Secured
  @Get("/{organizationKey}/cases/export/csv")
  @ResponseContentType("text/csv")
  public String exportCases(@Authorized User actor, @PathParam("organizationKey") Organization organization,
                            @QueryParam("editorWorkflowId") String editorWorkflowId,
                            @QueryParam("closed") Boolean closed,
                            @QueryParam("canceled") Boolean canceled,
                            @QueryParam("sorting") String sorting,
                            @QueryParam("workflowDeleted") Boolean workflowDeleted,
                            @QueryParam("format") String format,
                            @QueryParam("offset") Long offset,
                            @QueryParam("pagesize") Long pagesize,
                            RequestContext ctx) {
    // The feature check runs before any case data is loaded.
    actor.checkFeature("Action.ExportCaseCsv");
    FileSystem fileSystem = dependencies.get(FileSystem.class);

    CaseSummaryCache summaries = getCaseSummaries(actor, organization, editorWorkflowId, closed, canceled, sorting, workflowDeleted, offset, pagesize, ctx);
    CSVWriter writer = new CaseCSVWriter()
      .csvFormat(format)
      .excludeType(EmailIdType.class)
      .excludeType(CustomType.class)
      .excludeType(CaseIdType.class);
    // The header step gets the users and files the summary step already collected, plus lookups by
    // id through UserStore stubs and the file system.
    writer.writeHeader(summaries.caseColumns, new CsvExportContext()
      .users(summaries.userMap)
      .userResolver(resolve(UserStore.class)::findStubById)
      .files(summaries.fileMap)
      .fileResolver(fileSystem::findFileById)
    );
    writer.writeBody(summaries.cases);

    // Fall back to a generic file name when there is no named workflow
    String filename = summaries.editorWorkflow != null ? summaries.editorWorkflow.getName() : null;
    // Worked cases: no editorWorkflowId gives "Ad hoc cases.csv", workflowDeleted=true gives
    // "Deleted processes.csv", and any other id with no usable name gives "Unnamed process.csv".
    // Each name is passed through I18nUtil before the extension is added.
    if(filename == null || filename.isEmpty()) {
      if (editorWorkflowId == null) {
        filename = I18nUtil.i18n("Ad hoc cases");
      } else if (Boolean.TRUE.equals(workflowDeleted)) {
        filename = I18nUtil.i18n("Deleted processes");
      } else {
        filename = I18nUtil.i18n("Unnamed process");

      }
    }
    filename = filename + ".csv";

    // Marks the response as an attachment so the browser saves the CSV under the chosen name.
    ctx.getHttpServletResponse().addHeader("Content-Disposition", "attachment; filename=\""+filename+"\"");

    return writer.toString();
  }

  /**
   * Returns one case's detail, after the view check, with tasks loaded from TaskStore rather than
   * the request cache.
   */
  @Secured
  @Get("/{organizationKey}/cases/{caseId}")
  public CaseDetail getCase(@Authorized User actor,
                            @PathParam("organizationKey") Organization organization,
                            @PathParam("caseId") ObjectId caseId) {
    Case caze = checkCaseViewAccess(organization, actor, caseId);
    return loadCaseDetail(caze, organization, actor);
  }

  /**
   * Applies a partial update to a case the actor may edit and keeps the reminder job in step with
   * the due date. An empty body is a 400. A patch that changes nothing leaves the stored case
   * alone.
   */
  @Secured
  @Put("/{organizationKey}/cases/{caseId}")
  public CaseDetail updateCase(@Authorized User actor,
                               @PathParam("organizationKey") Organization organization,
                               @PathParam("caseId") ObjectId caseId,
                               @Body PatchUpdate<Case> patchUpdate) {
    BadRequestException.checkTrue(!patchUpdate.isEmpty(), "Case in body is required.");

    // The edit check comes after the empty-body check, so a request with an empty body gets a 400
    // without touching the store.
    Case caze = checkCaseEditAccess(organization, actor, caseId, "update");
    Patch patch = resolve(CaseStore.class).createPatch(caze, patchUpdate);

    // When the patch is empty, caze stays the copy loaded by the access check and is returned as
    // is.
    if (!patch.isEmpty()) {
      caze = resolve(CaseStore.class).updateCase(patch);
    }

    // The reminder is only touched when the patch names dueDate. Setting a date inserts a
    // CaseReminderJob unless one exists. Clearing it deletes the case's reminder jobs of that
    // type.
    if (patch.hasFieldUpdate("dueDate")) {
      if (caze.getDueDate() != null) {
        CaseReminderJob job = new CaseReminderJob(dependencies, caze);
        resolve(JobStore.class).insertIfMissing(job);
      } else {
        resolve(JobStore.class).deleteByTypeAndCaseId(organization.id, caseId, CaseReminderJob.class);
      }
    }

    return loadCaseDetail(caze, organization, actor);
  }

  /**
   * Loads the linked workflow instance, if the case has one, and builds the detail with isNew
   * false. Tasks are therefore read in full view form through loadTasks(..., false).
   */
  protected CaseDetail loadCaseDetail(Case caze, Organization organization, User actor) {
    WorkflowInstanceImpl workflowInstance = null;

    WorkflowInstanceId workflowInstanceId = caze.getWorkflowInstanceId();
    if (workflowInstanceId != null) {
      WorkflowInstanceStore workflowInstanceStore = resolve(WorkflowEngineImpl.class).getWorkflowInstanceStore();
      workflowInstance = workflowInstanceStore.findWorkflowInstanceImplById(workflowInstanceId);
    }

    return createCaseDetail(caze, workflowInstance, organization, actor, true, false);
  }

  /**
   * Cancels a case the actor may edit. It records a cancel event and participant entry, removes
   * all scheduled jobs of the case, cancels open tasks with one event each, and cancels the
   * workflow instance. If that instance was called from another workflow, the calling activity is
   * then informed.
   */
  @Secured
  @Post("/{organizationKey}/cases/{caseId}/cancel")
  public CaseDetail cancelCase(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("caseId") ObjectId caseId, @Body CaseCancellation cancellation) {
    Case caze = checkCaseEditAccess(organization, actor, caseId, "cancel");
    // Rejects a case that the loaded copy already shows as canceled.
    BadRequestException.checkTrue(!Boolean.TRUE.equals(caze.isCanceled()), "The case has already been canceled.");
    caze = resolve(CaseStore.class).cancelCase(organization.id, caseId);
    // A null result from cancelCase is reported with the same already-canceled message, so both
    // checks give the same 400.
    BadRequestException.checkNotNull(caze, "The case has already been canceled.");
    String reason = cancellation == null ? null : cancellation.reason;
    CaseCancelEvent event = CaseCancelEvent.create(organization.id, actor, caze, reason);
    // The participant entry holds the stripped event, and the full event goes to EventStore.
    resolve(CaseStore.class).addParticipant(caze.getId(), new Participant()
                                                            .id(actor.getId())
                                                            .event(event.strip()));
    resolve(EventStore.class).insert(event);
    // Delete all reminders
    resolve(JobStore.class).deleteByCaseId(organization.id, caseId);

    // Cancel all open tasks of case + create task cancel event for each task
    List<Task> openCaseTasks = resolve(TaskStore.class).findOpenCaseTasks(organization.id, caseId);
    if (openCaseTasks != null) {
      resolve(TaskStore.class).cancelCaseTasks(organization.id, caseId);
      for (Task t : openCaseTasks) {
        resolve(EventStore.class).insert(TaskCancelEvent.create(organization.id, actor, t));
      }
    }

    // Cancel WorkflowInstance if one exists
    WorkflowInstanceId workflowInstanceId = caze.getWorkflowInstanceId();
    if (workflowInstanceId != null) {
      // The instance is locked, with retries, before cancel is called on it.
      WorkflowInstanceImpl workflowInstance = resolve(WorkflowEngineImpl.class).lockWorkflowInstanceWithRetry(workflowInstanceId);
      workflowInstance.cancel();
      // A non-null callingWorkflowInstanceId means this case was started by a sub-process activity
      // of another workflow. That activity is looked up in the locked calling instance, its type
      // is cast to ProductSubProcessImpl, and it is told the called case ended.
      if (workflowInstance.callingWorkflowInstanceId != null) {
        WorkflowInstanceImpl callingWorkflowInstance = workflowInstance.getLockedWorkflowInstance(workflowInstance.callingWorkflowInstanceId);
        ActivityInstanceImpl callingActivityInstance = callingWorkflowInstance.findActivityInstance(workflowInstance.callingActivityInstanceId);
        ProductSubProcessImpl subProcess = (ProductSubProcessImpl)callingActivityInstance.activity.activityType;
        subProcess.calledCaseEnded(callingActivityInstance, workflowInstance);
      }
    }

    // caze is the object returned by CaseStore.cancelCase, so the detail is built from the
    // canceled case.
    return loadCaseDetail(caze, organization, actor);
  }

  /**
   * Lists the case's tasks as TaskSummary objects after the case view check. The completed filter
   * is passed to the store unchanged, so the result is not limited to open tasks by this code.
   */
  @Secured
  @Get("/{organizationKey}/cases/{caseId}/tasks")
  public List<TaskSummary> getOpenCaseTasks(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("caseId") ObjectId caseId, @QueryParam("completed") Boolean completed) {
    RequestLogger.setCaseId(caseId);
    Case caze = resolve(CaseStore.class).findForView(caseId, organization, actor);
    NotFoundException.checkNotNull(caze, "Case '" + caseId + "' does not exist or you don't have permission to view it");
        
    // The actor's identity ids are resolved once and shared by every TaskSummary built below.
    Set<ObjectId> identityIds = CompiledAccessControlList.resolveIdentityIds(organization, actor);
    return resolve(TaskStore.class).findCaseTaskForView(organization.id, caseId, completed, Task.class).stream()
      .map(task -> new TaskSummary(task, identityIds))
      .collect(Collectors.toList());

  }

  /**
   * Deletes a case the actor may edit and, only if CaseStore reports it deleted, everything
   * hanging off it: workflow and action instances, tasks, events, jobs, case files, and emails
   * with their attachments.
   */
  @Secured
  @Delete("/{organizationKey}/cases/{caseId}")
  public void deleteCase(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("caseId") ObjectId caseId) {
    Case caze = checkCaseEditAccess(organization, actor, caseId, "delete");
    
    WorkflowInstanceId workflowInstanceId = caze.getWorkflowInstanceId();
    WorkflowEngineImpl workflowEngine = resolve(WorkflowEngineImpl.class);
    if (workflowInstanceId != null) {
      RequestLogger.setProcessInstanceId(workflowInstanceId);
      // The workflow instance is locked before the case is deleted. If the lock fails the request
      // ends with a 400 and nothing has been deleted.
      WorkflowInstanceImpl workflowInstance = workflowEngine.lockWorkflowInstanceWithRetry(workflowInstanceId);
      BadRequestException.checkNotNull(workflowInstance, "Couldn't lock workflow instance " + workflowInstanceId);      
    }

    if (resolve(CaseStore.class).delete(caze)) {
      if (workflowInstanceId != null) {
        workflowEngine.deleteWorkflowInstances(new WorkflowInstanceQuery().workflowInstanceId(workflowInstanceId));
        resolve(ActionInstanceStore.class).deleteByCaseId(organization.getId(), caseId);
      }
      // Delete case tasks
      resolve(TaskStore.class).deleteByCaseId(organization.getId(), caseId);

      // Email ids are found through the case's events, so they must be read before deleteByCaseId
      // removes those events.
      List<ObjectId> emailIds = resolve(EventStore.class).findDistinctEmailIdsByCaseId(organization.getId(), caseId);
      
      // Delete case events
      resolve(EventStore.class).deleteByCaseId(caseId);
      // Delete reminders
      resolve(JobStore.class).deleteByCaseId(organization.getId(), caseId);

      // Delete case files
      FileSystem fileSystem = dependencies.get(FileSystem.class);
      fileSystem.deleteFilesByCaseId(organization.getId(), caseId);
      
      // The EmailStore calls and attachment deletion are skipped when no event referenced an
      // email.
      if (!emailIds.isEmpty()) {
        // collect the attachments of case emails
        List<ObjectId> attachmentIds = resolve(EmailStore.class).findDistinctAttachmentIds(organization.getId(), emailIds);
        // delete the case emails
        resolve(EmailStore.class).deleteByIds(emailIds);

        // delete the attachments of case emails
        fileSystem.deleteFiles(organization.getId(), attachmentIds);
      }
    }
  }

  /**
   * Returns CaseStore's case infos for the actor in the organization, with no further filtering
   * here.
   */
  @Secured
  @Get("/{organizationKey}/info/cases")
  public List<CaseInfo> getCaseInfos(@Authorized User actor, @PathParam("organizationKey") Organization organization) {
    return resolve(CaseStore.class).getCaseInfos(organization, actor);
  }

  /**
   * Lists a page of case events the actor may see, without child events. When taskId is given,
   * only that task's events are considered. The flag after type is true exactly when no taskId was
   * given.
   */
  @Secured
  @Get("/{organizationKey}/cases/{caseId}/events")
  public List<Event> getEvents(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("caseId") ObjectId caseId, @QueryParam("taskId") ObjectId taskId, @QueryParam("type") String type, @QueryParam("offset") Long offset, @QueryParam("pagesize") Long pagesize, RequestContext ctx) {
    Case caze = checkCaseViewAccess(organization, actor, caseId);
    Map<ObjectId, Task> taskMap = getTaskMap(actor, organization, caseId, taskId);
    List<Event> events = resolve(EventStore.class).findByFilter(organization.id, caseId, taskMap.keySet(), type, (taskId == null), true, offset, pagesize, ctx);
    return resolveEventVisibilityAndEmbeddedContent(actor, organization, caze, taskMap, events, false, true);
  }

  @Secured
  @Get("/{organizationKey}/cases/{caseId}/events/{eventId}")
  public Event getEvent(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("caseId") ObjectId caseId, @PathParam("eventId") ObjectId eventId, @QueryParam("taskId") ObjectId taskId) {
    RequestLogger.setCaseId(caseId);
    return loadEvent(actor, organization, caseId, eventId, taskId, true, true);
  }

  /**
   * Loads one event by id, scoped to the organization and the case. The case must be viewable and,
   * when taskId is set, the task must belong to it. The event then passes the same visibility and
   * side-loading step as lists do. Missing case, task or event each end in a 404.
   */
  private Event loadEvent(User actor, Organization organization, ObjectId caseId, ObjectId eventId, ObjectId taskId, boolean loadChildren, boolean sideLoadContent) {
    Case caze = resolve(CaseStore.class).findForView(caseId, organization, actor);
    NotFoundException.checkNotNull(caze, "Case '" + caseId + "' does not exist or you don't have permission to view it");
    Map<ObjectId, Task> taskMap = getTaskMap(actor, organization, caseId, taskId);
    Event event = resolve(EventStore.class).find(eventId, organization.id, caze.getId());
    NotFoundException.checkNotNull(event, "Event " + eventId + " does not exist or you don't have permission");
    List<Event> events = resolveEventVisibilityAndEmbeddedContent(actor, organization, caze, taskMap, Collections.singletonList(event), loadChildren, sideLoadContent);
    // The event is returned only if the visibility step left it in the list.
    NotFoundException.checkTrue(!events.isEmpty(), "Event " + eventId + " does not exist or you don't have permission");
    return events.get(0);
  }

  /**
   * Prunes the task map to visible tasks, then removes from events, in place, each event whose
   * taskId is not in that map. Optionally it attaches children and bulk-loads the users and groups
   * the case, tasks and events refer to. The events list must therefore support Iterator.remove.
   */
  private List<Event> resolveEventVisibilityAndEmbeddedContent(User actor, Organization organization, Case caze, Map<ObjectId, Task> taskMap, List<Event> events, boolean loadChildren, boolean sideLoadContent) {
    // filterHiddenTasks changes taskMap itself, and filterHiddenTaskEvents then uses the pruned
    // map.
    filterHiddenTasks(taskMap, organization, actor);
    filterHiddenTaskEvents(events, taskMap);
    
    if (loadChildren) {
      addChildrenEvents(organization, events);
    }
    
    if (sideLoadContent) {
      List<ObjectId> userIds = new ArrayList<>();
      List<ObjectId> groupIds = new ArrayList<>();
      collectIdentityIds(caze, userIds, groupIds, taskMap, events);
      Map<ObjectId, User> userMap = resolve(UserStore.class).findStubMap(userIds);
      Map<ObjectId, Group> groupMap = resolve(GroupStore.class).getGroupMap(groupIds);
      resolveEvents(events, taskMap, userMap, groupMap);
    }
    return events;
  }

  /**
   * With a taskId the map holds just that task and throws 404 if it is not visible or not in the
   * case. Without one it holds every visible case task in summary form.
   */
  Map<ObjectId, Task> getTaskMap(User actor, Organization organization, ObjectId caseId, ObjectId taskId) {
    Map<ObjectId, Task> taskMap;
    if (taskId != null) {
      taskMap = loadTasks(caseId, taskId, organization, actor);
    } else {
      taskMap = loadTasks(caseId, organization, actor, true);
    }
    return taskMap;
  }

  /**
   * Children are fetched with one EventStore query per event in the list.
   */
  private void addChildrenEvents(Organization organization, List<Event> events) {
    for (Event event : events) {
      addChildrenEvents(organization, event);
    }
  }

  private void addChildrenEvents(Organization organization, Event event) {
    List<Event> children = resolve(EventStore.class).findChildren(organization.id, event);
    event.children(children);
  }

  /**
   * Builds a CaseDetail in fixed steps. It picks the task source (request cache for a new case,
   * TaskStore otherwise), drops hidden tasks, drops participant events tied to them, and
   * bulk-loads referenced users and groups. When resolveCaseAndTasks is set it fills creator,
   * participants and task details. The source workflow is attached whenever the case names one.
   */
  public CaseDetail createCaseDetail(Case caze, WorkflowInstanceImpl workflowInstance, Organization organization, User actor, boolean resolveCaseAndTasks, boolean isNew) {
    CaseDetail caseDetail = new CaseDetail(caze, organization, actor);

    Map<ObjectId, Task> taskMap;
    if (isNew) {
      taskMap = getTasksFromCache(caze);
    } else {
      taskMap = loadTasks(caze.getId(), organization, actor, false);
    }
    // filterHiddenTasks tolerates a null map, so a missing cache leaves the map null rather than
    // failing here.
    filterHiddenTasks(taskMap, organization, actor);
    
    if (caseDetail.participants != null) {
      // Each participant's event list loses the events whose task was removed from taskMap above.
      caseDetail.participants.stream().forEach(participant -> filterHiddenTaskEvents(participant.getEvents(), taskMap));
    }

    List<ObjectId> userIds = new ArrayList<>();
    List<ObjectId> groupIds = new ArrayList<>();
    // Null events because a case detail carries no event list. Only the case itself and its tasks
    // are scanned.
    collectIdentityIds(caze, userIds, groupIds, taskMap, null);

    // One lookup for users and one for groups cover the case, its participants and every task,
    // instead of a query per reference.
    Map<ObjectId, User> userMap = resolve(UserStore.class).findStubMap(userIds);
    Map<ObjectId, Group> groupMap = resolve(GroupStore.class).getGroupMap(groupIds);

    if (resolveCaseAndTasks) {
      resolveCase(caseDetail, userMap);
      resolveTasks(organization, actor, caseDetail, taskMap, userMap, groupMap, workflowInstance);
    }
        
    // Set independently of resolveCaseAndTasks.
    if (caze.getSourceWorkflowId() != null) {
      caseDetail.setSourceWorkflow(resolve(EditorWorkflowStore.class).findEditorWorkflowForCaseDetail(caze.getSourceWorkflowId()));
    }
    
    return caseDetail;
  }

  /**
   * Fills the creator and each participant's user from the preloaded map. An id missing from the
   * map leaves that user unset.
   */
  private void resolveCase(CaseDetail caseDetail, Map<ObjectId, User> userMap) {
    caseDetail.setCreator(Lists.getValue(caseDetail.getCreatorId(), userMap));
    enrichParticipantWithUser(caseDetail, userMap);
  }
  
  private static void enrichParticipantWithUser(CaseDetail caseDetail, Map<ObjectId, User> userMap) {
    if(caseDetail.getParticipants() !=  null) {
      caseDetail.getParticipants().stream()
      .forEach(participant -> participant.setUser(userMap.get(participant.getId())));
    }
  }

  /**
   * Walks the case's task ids in order and keeps only those still in the filtered map. It builds
   * top-level TaskDetails for root tasks and for subtasks whose parent was filtered out. Example:
   * ids [A, B, C], B a subtask of visible A, C a subtask of hidden D, gives taskIds [A, B, C] and
   * tasks [A, C].
   */
  private void resolveTasks(Organization organization, User actor, CaseDetail caseDetail, Map<ObjectId, Task> taskMap, Map<ObjectId, User> userMap, Map<ObjectId, Group> groupMap, WorkflowInstanceImpl workflowInstance) {
    GroupStore groupStore = resolve(GroupStore.class);
    TaskStore taskStore = resolve(TaskStore.class);
    UserStore userStore = resolve(UserStore.class);
    List<ObjectId> taskIds = caseDetail.getTaskIds();
    // A case with no task ids, or a null map, leaves the detail's tasks untouched.
    if (taskMap != null && taskIds != null) {
      List<TaskDetail> tasks = new ArrayList<>(taskIds.size());
      List<ObjectId> filteredTaskIds = new ArrayList<>(taskIds.size());
      for (ObjectId taskId: taskIds) {
        Task task = Lists.getValue(taskId, taskMap);
        if (task != null) {
          filteredTaskIds.add(taskId);
          // Subtasks whose parent is still visible are kept in filteredTaskIds but get no
          // top-level TaskDetail here.
          if (task.getParentId() == null) {
            TaskDetail taskDetail = new TaskDetail(actor, task, workflowInstance, groupMap, taskMap, userMap,
                groupStore, taskStore, userStore, CompiledAccessControlList.resolveIdentityIds(organization, actor));
            tasks.add(taskDetail);
          } else if (!taskMap.containsKey(task.getParentId())) {
            // Workaround to show tasks if parent has not the same read access as in subtask.
            task.setParentId(null);
            TaskDetail taskDetail = new TaskDetail(actor, task, workflowInstance, groupMap, taskMap, userMap,
                groupStore, taskStore, userStore, CompiledAccessControlList.resolveIdentityIds(organization, actor));
            tasks.add(taskDetail);
          }
        }
      }
      caseDetail.setTaskIds(filteredTaskIds);
      caseDetail.setTasks(tasks);
    }
  }
  
  /**
   * Resolves each event against the preloaded maps and recurses into its children. sideLoadEmail
   * is called only for events that have a non-null children list, after those children are
   * resolved.
   */
  protected void resolveEvents(List<Event> events, Map<ObjectId, Task> taskMap, Map<ObjectId, User> userMap, Map<ObjectId, Group> groupMap) {
    EventStore eventStore = resolve(EventStore.class);
    for (Event event : events) {
      event.resolve(dependencies, taskMap, userMap, groupMap);
      if (event.children != null) {
        resolveEvents(event.children, taskMap, userMap, groupMap);
        eventStore.sideLoadEmail(event);
      }
    }
  }

  /**
   * Takes the tasks the request has cached and copies them into a new HashMap, so later removals
   * by filterHiddenTasks do not change the request cache. The copy is then checked to contain the
   * case's tasks.
   */
  protected Map<ObjectId, Task> getTasksFromCache(Case caze) {
    Map<ObjectId, Task> taskMap = (Map) RequestContext.cacheGetAll(Task.class);
    taskMap = taskMap != null ? new HashMap<ObjectId, Task>(taskMap) : null;
    checkTaskIds(caze.getTaskIds(), taskMap);
    return taskMap;
  }

  /**
   * Throws a RuntimeException naming the missing id and the cached keys when a case task id is
   * absent from the map. Each task found then checks its own referenced ids against the same map.
   */
  void checkTaskIds(List<ObjectId> taskIds, Map<ObjectId, Task> taskMap) {
    if (taskIds != null) {
      for (ObjectId taskId : taskIds) {
        Task task = taskMap.get(taskId);
        if (task == null) {
          throw new RuntimeException("Task "+taskId+" not available in cache: "+taskMap.keySet());
        }
        task.checkTaskIds(taskMap);
      }
    }
  }

  /**
   * Adds to userIds and groupIds the case creator, every participant, whatever each task reports,
   * and, when events are given, whatever each event reports. Child events are handled by a
   * recursive call with only the events argument changed.
   */
  protected void collectIdentityIds(Case caze, List<ObjectId> userIds, List<ObjectId> groupIds, Map<ObjectId, Task> taskMap, List<Event> events) {
    Lists.collect(userIds, caze.getCreatorId());

    if (caze.getParticipants() != null) {
      Lists.collect(userIds, caze.getParticipants().stream()
                                                   .map(Participant::getId)
                                                   .collect(Collectors.toList()));
    }

    if (taskMap != null) {
      for (Task task : taskMap.values()) {
        task.collectIdentityIds(userIds, groupIds, taskMap);
      }
    }
    
    if (events != null) {
      for (Event event : events) {
        event.collectIdentityIds(userIds, groupIds);
        if (event.children != null) {
          collectIdentityIds(caze, userIds, groupIds, taskMap, event.children);
        }
      }
    }
  }

  /**
   * Removes from the given map every task the actor may not view and trims each remaining task's
   * subtask id list to visible ids. A task with no access definition counts as visible. Example: A
   * open, B restricted and not viewable, A.subtaskIds [B] gives a map holding only A, with
   * A.subtaskIds [].
   */
  protected void filterHiddenTasks(Map<ObjectId, Task> taskMap, Organization organization, User actor) {
    if (taskMap != null) {
      Set<ObjectId> removedTaskIds = new HashSet<>();
      List<ObjectId> visibleTaskIds = new LinkedList<>();
      for (Task task : taskMap.values()) {
        if (task.getAccess() != null && !(task.hasViewAccess(organization, actor))) {
          removedTaskIds.add(task.getId());
        } else {
          visibleTaskIds.add(task.getId());
        }
      }

      // Also removes map keys that are not the id of any visible task, which catches entries whose
      // key differs from their task's own id.
      removedTaskIds.addAll(taskMap.keySet()
                                   .stream()
                                   .filter(taskId -> !visibleTaskIds.contains(taskId))
                                   .collect(Collectors.toList()));

      // Removal happens after the loop because removing from taskMap while iterating its values
      // would break the iteration.
      removedTaskIds.forEach(taskMap::remove);

      taskMap.values().stream()
                      .filter(task -> task.getSubtaskIds() != null)
                      .forEach(task -> {
                        List<ObjectId> subtaskIds = task.getSubtaskIds();
                        // retainAll edits the task's own list in place, and the same list is set
                        // back on the task.
                        subtaskIds.retainAll(visibleTaskIds);
                        task.setSubtaskIds(subtaskIds);
      });
      
    }
  }

  /**
   * Events with no taskId are case-level and always stay. Events whose task is absent from the map
   * are removed through the iterator, which changes the caller's list.
   */
  private void filterHiddenTaskEvents(List<Event> events, Map<ObjectId, Task> taskMap) {
    if ((events != null) && (taskMap != null)) {
      Iterator<Event> eventIterator = events.iterator();
      while( eventIterator.hasNext()) {
        Event event = eventIterator.next();
        if ( (event.taskId != null) && !taskMap.containsKey(event.taskId) ) {
          eventIterator.remove();
        }
      }
    }
  }

  /**
   * Loads one task in summary form and accepts it only if it exists, is visible to the actor and
   * belongs to caseId. Otherwise a 404 with one message covers all three cases.
   */
  protected Map<ObjectId, Task> loadTasks(ObjectId caseId, ObjectId taskId, Organization organization, User actor) {
    Task task = resolve(TaskStore.class).findForViewSummary(taskId, organization, actor);
    NotFoundException.checkTrue(task!=null && caseId.equals(task.getCaseId()), "The task "+taskId+" does not exist or you have no permission.");
    Map<ObjectId,Task> taskMap = new HashMap<>();
    taskMap.put(task.getId(), task);
    return taskMap;
  }

  /**
   * Loads all case tasks the actor may view, as summaries or full tasks, keyed by task id. A
   * repeated id keeps the last task read.
   */
  protected Map<ObjectId, Task> loadTasks(ObjectId caseId, Organization organization, User actor, boolean asSummary) {
    List<Task> tasks;
    if (asSummary) {
      tasks = resolve(TaskStore.class).findCaseTasksForViewSummary(caseId, organization, actor);
    }
    else {
      tasks = resolve(TaskStore.class).findCaseTasksForView(caseId, organization, actor);
    }
    Map<ObjectId, Task> taskMap = new HashMap<>();
    for (Task task : tasks) {
      taskMap.put(task.getId(),task);
    }
    return taskMap;
  }

  @Post("/{organizationKey}/cases/{caseId}/files")
  public File addFileUpload(@PathParam("organizationKey") String organizationKey,
                            @PathParam("caseId") ObjectId caseId,
                            RequestContext requestContext)  throws Exception {
    RequestLogger.setCaseId(caseId);
    // The upload limit is 50 * 1024 * 1024 = 52,428,800 bytes, computed in long arithmetic.
    List<FileItem> items = UploadUtil.createFileItems(requestContext, 50L*1024L*1024L);

    BadRequestException.checkTrue(items.size() == 2 || items.size() == 3, "Invalid request: Expected 2 or 3 parts. The first called 'Authorization' containing the authentication token. The second containing the file to be added as a document and the third part containing an optional filename.");
    FileItem fileItem = items.get(0);
    BadRequestException.checkTrue("Authorization".equals(fileItem.getFieldName()), "expected 'Authorization' as the first field name");
    InputStream tokenStream = fileItem.getInputStream();
    // The token part is read fully as UTF-8 text and used unchanged for the user lookup.
    String token = CharStreams.toString(new InputStreamReader(tokenStream, StandardCharsets.UTF_8));
    User actor = resolve(UserStore.class).findByToken(token);
    if (actor == null) {
      throw new UnauthorizedException();
    }

    Organization organization = resolve(OrganizationStore.class).findByKey(organizationKey);
    // An unknown organization key and a user who is not a member both give the same 401.
    if (organization==null || !organization.hasMember(actor.id)) {
      throw new UnauthorizedException();
    }

    Case caze = resolve(CaseStore.class).findForView(caseId, organization, actor);
    NotFoundException.checkNotNull(caze, "Case " + caseId + " doesn't exist or you don't have permission");

    fileItem = items.get(1);
    String filename = fileItem.getName();
    // With three parts, the text of the third part replaces the name the client sent with the file
    // part. With two parts, that client name is kept.
    if (items.size() > 2) {
      filename = CharStreams.toString(new InputStreamReader(items.get(2).getInputStream(), StandardCharsets.UTF_8));
    }

    Map<String, Object> fileFields = new HashMap<>();
    fileFields.put("oz", organization.id);
    // addFile reads and rewrites the same "c" field to tell which case a file belongs to.
    fileFields.put("c", caseId);
    fileFields.put("o", actor.getId());
    fileFields.put("filename", filename);

    FileSystem fileSystem = dependencies.get(FileSystem.class);
    GridFSInputFile gridFsFile = fileSystem.saveFile(fileItem.getInputStream(),
      fileItem.getContentType(), fileFields);
    File file = new File(gridFsFile);

    Event event = DocumentAddEvent.create(organization.id, actor, file, caze);
    resolve(CaseStore.class).addParticipant(caze.getId(), new Participant()
      .id(actor.getId())
      .event(event.strip()));
    resolve(EventStore.class).insert(event);

    return file;
  }

  /**
   * Runs the same upload as addFileUpload but returns its JSON as text/html, with characters that
   * have meaning in HTML escaped.
   */
  @Post("/{organizationKey}/cases/{caseId}/iframe/files")
  @ResponseContentType("text/html")
  public String addFileUploadIFrame(@PathParam("organizationKey") String organizationKey,
                                    @PathParam("caseId") ObjectId caseId,
                                    RequestContext requestContext)  throws Exception {
    RequestLogger.setCaseId(caseId);
    String json = resolve(JsonStreamMapper.class)
      .writeToString(addFileUpload(organizationKey, caseId, requestContext));
    return escapeJsonForHtml(json);
  }

  private static String escapeJsonForHtml(String json) {
    if (json == null) {
      return null;
    }
    return json
      .replace("&", "\\u0026")
      .replace("<", "\\u003c")
      .replace(">", "\\u003e");
  }

  /**
   * Attaches a file that already exists in the organization to this case by rewriting its "c"
   * field, which moves it off any previous case. A DocumentAddEvent is recorded. An unknown file
   * id is a 400.
   */
  @Secured
  @Post("/{organizationKey}/cases/{caseId}/files/{fileId}")
  public File addFile(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("caseId") ObjectId caseId, @PathParam("fileId") ObjectId fileId) {
    RequestLogger.setCaseId(caseId);
    Case caze = resolve(CaseStore.class).findForView(caseId, organization, actor);
    NotFoundException.checkNotNull(caze, "Case " + caseId + " doesn't exist or you don't have permission");

    FileSystem fileSystem = dependencies.get(FileSystem.class);
    GridFSDBFile gridFsFile = fileSystem.findByIdInOrganization(organization.id, fileId);
    if (gridFsFile == null) {
      throw new BadRequestException("File " + fileId + " doesn't exist in organization " + organization.id);
    }
    Object originalCaseId = gridFsFile.get("c");
    // When the file already belongs to a different case, the actor must be able to view that case
    // too, or the request gets a 404. Files with no ObjectId in "c" skip this check.
    if (originalCaseId instanceof ObjectId && !caseId.equals(originalCaseId)) {
      NotFoundException.checkNotNull(resolve(CaseStore.class).findForView((ObjectId) originalCaseId, organization, actor), "File " + fileId + " doesn't exist or you don't have permission");
    }
    File file = new File(gridFsFile);
    gridFsFile.put("c", caseId);
    gridFsFile.save();

    Event event = DocumentAddEvent.create(organization.id, actor, file, caze);
    resolve(EventStore.class).insert(event);
    if (actor != null) {
      resolve(CaseStore.class).addParticipant(caseId, new Participant().id(actor.getId()).event(event.strip()));
    }
    return file;
  }

  /**
   * Creates an event on a case the actor can view. The body may not name another case. A taskId
   * equal to the case id means a case-level event. Any other taskId must be a viewable task of
   * this case. A parentId must name an event the actor can load in this case.
   */
  @Secured
  @Post("/{organizationKey}/cases/{caseId}/events")
  public Event createEvent(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("caseId") ObjectId caseId, @Body Event event) {
    Case caze = checkCaseViewAccess(organization, actor, caseId);
    BadRequestException.checkTrue(event.getCaseId() == null || caze.getId().equals(event.getCaseId()), "The case ID in the body doesn't match.");
    ObjectId taskId = event.taskId;
    if (taskId != null) {
      if (taskId.equals(caze.getId())) {
        taskId = null;
      } else {
        Task task = resolve(TaskStore.class).findForView(taskId, organization, actor);
        NotFoundException.checkNotNull(task, "Task "+taskId+" doesn't exist or you don't have permission");
        BadRequestException.checkTrue(caze.getId().equals(task.getCaseId()), "The case "+caseId+" doesn't contain the task "+taskId);
      }
    }
    if (event.parentId != null) {
      // loadEvent is called only for its checks. It throws when the parent is missing or not
      // visible, and its result is not used.
      loadEvent(actor, organization, caze.getId(), event.parentId, null, false, false);
    }

    // Organization, case, time, user, task and a fresh id are set by the server, overriding
    // whatever the body held for them.
    event
      .organizationId(organization.id)
      .caseId(caze.getId())
      .time(Time.now())
      .userId(actor.id)
      .taskId(taskId)
      .id(new ObjectId());

    // validate runs on the event as preCreate left it, and both run before anything is stored.
    event.preCreate(organization, actor, caze);
    event.validate();

    if (actor != null) {
      resolve(CaseStore.class).addParticipant(caze.getId(), new Participant().id(actor.getId()).event(event.strip()));
    }

    resolve(EventStore.class).insert(event);
    
    // The child is linked to its parent only after it has been inserted.
    ObjectId parentEventId = event.parentId;
    if (parentEventId != null) {
      addChildToParentEvent(parentEventId, event);
    }
    
    // postCreate comes last and receives the stored event together with the organization, actor
    // and case.
    event.postCreate(dependencies, organization, actor, caze);
    
    return event;
  }

  private void addChildToParentEvent(ObjectId parentEventId, Event childEvent) {
    resolve(EventStore.class).addChildEvent(parentEventId, childEvent.id);
  }
  
  /**
   * Loads the parent named in the path with the usual visibility checks, copies its id into the
   * body event, and delegates to createEvent, which checks the parent a second time.
   */
  @Secured
  @Post("/{organizationKey}/cases/{caseId}/events/{parentId}")
  public Event createChildEvent(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("caseId") ObjectId caseId, @PathParam("parentId") ObjectId parentId, @Body Event event) {
    NotFoundException.checkNotNull(parentId, "ParentId " + parentId + " cannot be null");
    Event parentEvent = loadEvent(actor, organization, caseId, parentId, null, false, false);
    event.parentId(parentEvent.getId());
    
    return createEvent(actor, organization, caseId, event);
  }
  
  /**
   * Records the case id for request logging and returns the case if the actor may view it. A
   * missing case and an invisible one give the same 404, so the response does not tell the two
   * apart.
   */
  protected Case checkCaseViewAccess(Organization organization, User actor, ObjectId caseId) {
    RequestLogger.setCaseId(caseId);
    Case caze = resolve(CaseStore.class).findForView(caseId, organization, actor);
    NotFoundException.checkNotNull(caze, "Case " + caseId + " doesn't exist or you don't have permission to view it.");
    return caze;
  }

  /**
   * Runs the view check first, giving 404, then gives 403 unless the case has no access definition
   * or grants the actor "edit". Example: action "delete" yields "You are not allowed to delete the
   * case."
   */
  private Case checkCaseEditAccess(Organization organization, User actor, ObjectId caseId, String action) {
    Case caze = checkCaseViewAccess(organization, actor, caseId);
    ForbiddenException.checkTrue(
      caze.getAccess() == null || caze.getAccess().hasPermission(organization, actor, "edit"),
      "You are not allowed to " + action + " the case."
    );
    return caze;
  }
}
