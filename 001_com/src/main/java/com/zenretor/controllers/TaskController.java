/*
 * Serves the task REST endpoints of an organization: listing with filters, reading, creating,
 * updating, deleting, completing, reopening, and setting single form field values. Each handler
 * resolves its stores through resolve(), loads the task with the actor's view or edit rights,
 * checks permissions, writes through the stores, records an event and returns a TaskDetail or
 * summaries. Tasks bound to a workflow instance need that instance locked before form or workflow
 * state changes. applyFormFieldValue takes over a held lock and always releases it, so a caller
 * must lock again before touching the instance afterwards. Completing the last open task can close
 * the case through setLastUpdatedAndCheckClose, which also reports the end to a calling workflow's
 * subprocess activity.
 */
package com.zenretor.controllers;

import com.zenretor.controllers.model.TaskDetail;
import com.zenretor.controllers.model.TaskSummary;
import com.zenretor.db.RequestLogger;
import com.zenretor.mail.Notifications;
import com.zenretor.model.NewTask;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.events.CaseCloseEvent;
import com.zenretor.model.events.TaskAssignEvent;
import com.zenretor.model.events.TaskCompletedEvent;
import com.zenretor.model.events.TaskCreateEvent;
import com.zenretor.model.events.TaskReopenEvent;
import com.zenretor.mongo.WorkflowInstanceStore;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.acl.AccessIdentity;
import com.zenretor.product.acl.CompiledAccessControlList;
import com.zenretor.product.activities.ProductSubProcessImpl;
import com.zenretor.product.activities.UserTaskImpl;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.product.db.stores.EventStore;
import com.zenretor.product.db.stores.JobStore;
import com.zenretor.product.db.stores.TaskStore;
import com.zenretor.product.db.stores.identity.GroupStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.form.FormBindings;
import com.zenretor.product.form.FormFieldUpdate;
import com.zenretor.product.form.FormInstance;
import com.zenretor.product.form.FormInstanceField;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Participant;
import com.zenretor.product.task.Task;
import com.zenretor.rest.Authorized;
import com.zenretor.rest.Body;
import com.zenretor.rest.DefaultBoolean;
import com.zenretor.rest.DefaultLong;
import com.zenretor.rest.Delete;
import com.zenretor.rest.Get;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.rest.PathParam;
import com.zenretor.rest.Post;
import com.zenretor.rest.Put;
import com.zenretor.rest.QueryParam;
import com.zenretor.rest.RequestContext;
import com.zenretor.rest.Secured;
import com.zenretor.workflow.api.model.Message;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.impl.WorkflowEngineImpl;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.ForbiddenException;
import com.zenretor.workflow.impl.exceptions.InternalServerException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskController extends AbstractController {

  private static final Logger log = LoggerFactory.getLogger(TaskController.class);

  /**
   * Used both as the default page size in getTasks and as its upper bound, so a request with
   * pagesize=1000 is served 500 tasks.
   */
  private static final long ALL_TASKS_LIMIT = 500;

  /**
   * Saves one form field value on an open task that has a form. The actor needs edit permission,
   * or must be the assignee. The workflow instance is locked here and handed to
   * applyFormFieldValue, which releases it.
   */
  @Secured
  @Put("/{organizationKey}/tasks/{taskId}/form/fields/{fieldId}")
  public FormInstanceField updateTaskFormField(@Authorized User actor,
          @PathParam("organizationKey") Organization organization,
          @PathParam("taskId") ObjectId taskId,
          @PathParam("fieldId") String fieldId,
          @Body FormInstanceField submittedField) {
    Task task = resolve(TaskStore.class).findForView(taskId, organization, actor);
    NotFoundException.checkNotNull(task, "Task doesn't exist or you don't have permission");
    BadRequestException.checkTrue(task.hasForm(), "Task doesn't have a form");
    BadRequestException.checkTrue(!task.isCompletedNotNull(), "Task has already been completed.");
    RequestLogger.setCaseId(task.getCaseId());
    // A task without an access control list counts as editable by anyone who could load it for
    // viewing.
    boolean hasEditAccess = task.getAccess() == null || task.getAccess().hasPermission(organization, actor, "edit");
    boolean isAssignee = task.getAssigneeId() != null && task.getAssigneeId().equals(actor.getId());
    ForbiddenException.checkTrue(hasEditAccess || isAssignee, "You don't have permission to update the form field value.");

    WorkflowInstanceId workflowInstanceId = task.getWorkflowInstanceId();
    RequestLogger.setProcessInstanceId(workflowInstanceId);
    // The body may omit the field id; if it gives one, it must equal the path's fieldId.
    BadRequestException.checkTrue(submittedField.getId()==null || submittedField.getId().equals(fieldId), "Submitted field id '"+submittedField.getId()+"' inconsistent with url path parameter '" + fieldId+"'");

    // Locks the workflow instance, retrying if the lock can't be obtained right away
    WorkflowInstanceImpl workflowInstance = resolve(WorkflowEngineImpl.class).lockWorkflowInstanceWithRetry(workflowInstanceId);
    // A null result means the lock was not obtained, and the request stops before any field value
    // is touched.
    BadRequestException.checkNotNull(workflowInstance, "Couldn't lock process instance "+workflowInstanceId);

    // applyFormFieldValue reads the field id from the submitted field, so the path id is written
    // into it first.
    submittedField.setId(fieldId);
    FormInstanceField updatedField = applyFormFieldValue(submittedField, task, workflowInstance);
    return updatedField;
  }

  /**
   * Precondition: the caller holds the lock on workflowInstance, and this method takes it over. On
   * success the instance is flushed and unlocked. On any exception it is only unlocked, and the
   * exception is rethrown, with checked ones wrapped in RuntimeException. Either way the caller no
   * longer holds the lock. Returns the same submitted field object it received.
   */
  protected FormInstanceField applyFormFieldValue(FormInstanceField submittedField, Task task, WorkflowInstanceImpl workflowInstance) {
    WorkflowInstanceId workflowInstanceId = workflowInstance.getId();
    String fieldId = submittedField.getId();
    String activityInstanceId = task.getActivityInstanceId();
    try {
      ActivityInstanceImpl activityInstance = workflowInstance.findActivityInstance(activityInstanceId);
      // The task's stored activity instance id must still be present in the workflow instance.
      // Otherwise the request is rejected as a client error.
      BadRequestException.checkNotNull(activityInstance, "Workflow instance '"+workflowInstanceId+"' doesn't have activity instance '"+activityInstanceId+"' related to task '"+task.getId()+"'");

      ActivityImpl activity = activityInstance.activity;
      // Any activity type other than UserTaskImpl, or a missing activity, is reported as an
      // internal error rather than a bad request.
      InternalServerException.checkTrue(activity!=null && activity.getActivityType() instanceof UserTaskImpl, "Bug activity="+activity);
      UserTaskImpl userTask = (UserTaskImpl) activity.getActivityType();
      InternalServerException.checkNotNull(userTask.formBindings, "User task doesn't have a form: "+userTask);

      FormFieldUpdate formFieldUpdate = new FormFieldUpdate(submittedField, activityInstance);
      // The form bindings apply the value to the activity instance. Validation problems come back
      // through getErrorMessage instead of being thrown, so they are checked on the next line.
      userTask.formBindings.applyFormFieldValue(formFieldUpdate);
      // An invalid value raises NotFoundException here. The catch below then unlocks the instance
      // without calling flushAndUnlock.
      NotFoundException.checkTrue(formFieldUpdate.getErrorMessage() == null, "Field " + fieldId + " has invalid value: " + formFieldUpdate.getErrorMessage());

      // This call unlocks the workflowInstance
      resolve(WorkflowEngineImpl.class).getWorkflowInstanceStore().flushAndUnlock(workflowInstance);

      return submittedField;
    } catch (Exception e) {
      // Make sure the workflow instance doesn't stay locked when something fails
      resolve(WorkflowEngineImpl.class).getWorkflowInstanceStore().unlockWorkflowInstance(workflowInstance);
      // Runtime exceptions keep their own type, so the REST layer still sees BadRequest, NotFound
      // and similar exceptions unchanged.
      throw (e instanceof RuntimeException? (RuntimeException)e : new RuntimeException(e));
    }
  }

  /**
   * Loads the task with view access and builds the detail from the workflow engine, the group,
   * task and user stores, and the actor's resolved identity ids.
   */
  @Secured
  @Get("/{organizationKey}/tasks/{taskId}")
  public TaskDetail getTask(@Authorized User actor,
          @PathParam("organizationKey") Organization organization,
          @PathParam("taskId") ObjectId taskId) {
    GroupStore groupStore = resolve(GroupStore.class);
    TaskStore taskStore = resolve(TaskStore.class);
    UserStore userStore = resolve(UserStore.class);
    Task task = taskStore.findForView(taskId, organization, actor);
    RequestLogger.setCaseId(task);
    NotFoundException.checkNotNull(task, "Task " + taskId + " doesn't exist or you don't have permission");
    return new TaskDetail(actor, task, resolve(WorkflowEngineImpl.class), groupStore, taskStore, 
            userStore, CompiledAccessControlList.resolveIdentityIds(organization, actor));
  }

  /**
   * Builds a task query from the optional filters and pages it with offset and pagesize. The
   * newest lastUpdated comes first. Each task maps to a TaskSummary, and the summaries are then
   * enriched in batches with their cases, editor workflows and candidates.
   */
  @Secured
  @Get("/{organizationKey}/tasks")
  public List<TaskSummary> getTasks(@Authorized User actor,
          @PathParam("organizationKey") Organization organization,
          @QueryParam("involvement") List<String> involvement,
          @QueryParam("dueDate") List<String> dueDate,
          @QueryParam("process") ObjectId processId,
          @QueryParam("completed") Boolean completed,
          @QueryParam("offset") @DefaultLong(0) Long offset,
          @QueryParam("pagesize") @DefaultLong(ALL_TASKS_LIMIT) Long pagesize,
          @QueryParam("assigneeId") ObjectId assigneeId,
          @QueryParam("isCandidate") @DefaultBoolean(false) Boolean isCandidate) {
    User assigneeUser = null;
    // If no user with that id exists in the organization, assigneeUser stays null and
    // addAssigneePart adds no assignee filter.
    if (assigneeId != null) {
      assigneeUser = resolve(UserStore.class).findById(organization.id, assigneeId);
    }
    // Caps the page size. Smaller values, including zero, pass through unchanged.
    if(pagesize > ALL_TASKS_LIMIT) {
      pagesize = ALL_TASKS_LIMIT;
    }

    Query query = createTaskQuery(actor, organization, involvement, dueDate, processId, completed, assigneeUser, isCandidate);
    query.page(offset.intValue(), pagesize.intValue());
    query.orderDesc("lastUpdated");
    // Resolved once and shared by every summary, instead of once per task.
    Set<ObjectId> identityIds = CompiledAccessControlList.resolveIdentityIds(organization, actor);

    List<TaskSummary> tasks = resolve(TaskStore.class).findTasks(query, null, Task.class).stream()
            .map(t -> new TaskSummary(t, identityIds))
            .collect(Collectors.toList());
    // These loaders fill in the already built summaries after the query, with one store call for
    // the whole page.
    resolve(CaseStore.class).loadCases(tasks);
    resolve(EditorWorkflowStore.class).loadWorkflows(tasks);
    resolve(TaskStore.class).loadCandidates(actor, tasks);
    return tasks;
  }

  /**
   * Completes a task. Workflow tasks continue their workflow instance, manual tasks
   * also complete their open subtasks and may close the case.
   */
  @Secured
  @Post("/{organizationKey}/tasks/{taskId}/complete")
  public TaskDetail completeTask(
      @Authorized User actor, 
      @PathParam("organizationKey") Organization organization, 
      @PathParam("taskId") ObjectId taskId,
      @Body List<FormInstanceField> submittedFields) {
    TaskStore taskStore = resolve(TaskStore.class);
    CaseStore caseStore = resolve(CaseStore.class);
    WorkflowEngineImpl workflowEngine = resolve(WorkflowEngineImpl.class);
    
    Task task = taskStore.findForView(taskId, organization, actor);
    RequestLogger.setCaseId(task);
    NotFoundException.checkNotNull(task, "Task doesn't exist or you don't have permission");
    
    AccessControlList acl = task.getAccess();
    // Completion is allowed when the task has no ACL, when the actor has edit access, or when the
    // actor is the assignee.
    if(acl != null && !task.hasAccess(organization, actor, "edit") && !actor.id.equals(task.getAssigneeId()))
      throw new ForbiddenException("Not allowed to complete task "+taskId);

    // A second completion of the same task is rejected before anything is written.
    if (task.isCompletedNotNull()) {
      throw new BadRequestException("Task "+taskId+" was already completed.");
    }
    // Set only in memory, so the returned TaskDetail shows the task as completed. The stores
    // persist it in the branches below.
    task.setCompleted(true);

    WorkflowInstanceImpl workflowInstance = null;
    ActivityInstanceImpl activityInstance = null;
    FormInstance formInstance = null;

    // Captured before locking and applying fields. The completion event carries this time, not the
    // time the work finished.
    LocalDateTime taskCompletedTime = Time.now();

    WorkflowInstanceId workflowInstanceId = task.getWorkflowInstanceId();
    Case caze = null;
    // caze stays null when the task has no case or the actor cannot view it. It is passed both as
    // transient message data and to the close check.
    if (task.getCaseId()!=null) {
      caze = caseStore.findForView(task.getCaseId(), organization, actor);
    }
    if (workflowInstanceId !=null) {
      
      // Case 1: processTask
      
      if (task.hasActivityInstanceMessage()) {
        // The task hasn't continued the workflow yet
        RequestLogger.setProcessInstanceId(workflowInstanceId);
        workflowInstance = workflowEngine.lockWorkflowInstanceWithRetry(workflowInstanceId);
        // Cleared on the in-memory task before the lock result is checked.
        task.setActivityInstanceMessage(null);

        BadRequestException.checkNotNull(workflowInstance, "Workflow instance not found or no permission for workflow instance "+workflowInstanceId+" and task "+taskId);

        try {
          // grab the activity instance
          String activityId = task.getActivityInstanceId();
          activityInstance = workflowInstance.findActivityInstance(activityId);
          BadRequestException.checkNotNull(activityInstance, "Activity instance '"+activityId+"' not found or no permission for workflow instance "+workflowInstanceId+" and task "+taskId);

          // Submitted fields are applied one at a time through applyFormFieldValue, in the order
          // they were submitted. Each call flushes and unlocks the instance, so it is locked again.
          if(submittedFields != null && !submittedFields.isEmpty()) {
            // Each applyFormFieldValue call flushes and unlocks the instance. With three fields,
            // for example, the loop locks three more times, and after the last pass a freshly
            // locked instance is held. workflowInstance is nulled before each call so that if the
            // call throws, the catch below does not unlock an instance that was already released.
            for(FormInstanceField submittedField : submittedFields) {
              WorkflowInstanceImpl fieldWorkflowInstance = workflowInstance;
              workflowInstance = null;
              applyFormFieldValue(submittedField, task, fieldWorkflowInstance);
              workflowInstance = workflowEngine.lockWorkflowInstanceWithRetry(workflowInstanceId);
              BadRequestException.checkNotNull(workflowInstance, "Couldn't lock process instance "+workflowInstanceId);
            }
            // The activity instance is looked up again because the earlier reference belongs to an
            // instance copy that has since been unlocked and replaced.
            activityInstance = workflowInstance.findActivityInstance(activityId);
            BadRequestException.checkNotNull(activityInstance, "Activity instance '"+activityId+"' not found or no permission for workflow instance "+workflowInstanceId+" and task "+taskId);
          }

          // Create the form data from the locked workflow instance
          if (task.hasForm()) {
            // Cast without checking. hasForm is taken to imply that the activity is a user task.
            UserTaskImpl userTask = (UserTaskImpl) activityInstance.getActivity().getActivityType();
            FormBindings formBindings = userTask.formBindings;
            if (formBindings!=null) {
              formInstance = formBindings.createFormInstance(activityInstance);
            }
          }
        } catch (RuntimeException e) {
          // Make sure the workflow instance doesn't stay locked when something fails
          if (workflowInstance != null) {
            workflowEngine.getWorkflowInstanceStore().unlockWorkflowInstance(workflowInstance);
          }
          throw e;
        }
        
        // mark the task persistently in db as completed
        taskStore.completeTask(taskId, formInstance);

        // The message targets the task's activity instance and carries the case under
        // Case.TRANSIENT_KEY_CASE.
        Message message = new Message()
          .activityInstanceId(task.getActivityInstanceId())
          .transientDataOpt(Case.TRANSIENT_KEY_CASE, caze);

        // let the engine apply the message to the locked workflow instance
        workflowEngine.send(message, workflowInstance);
      } else {
        // This branch covers a task that had already continued the workflow, for example one
        // reopened and completed again. workflowInstance is still null here, so
        // setLastUpdatedAndCheckClose treats the workflow as ended and checks whether the case can
        // close.
        taskStore.completeTaskAgain(taskId);
        setLastUpdatedAndCheckClose(caze, workflowInstance);
        log.debug("This task has continued the workflow before. No message is send to the workflow instance.");
      }
      // Jobs keyed by this task's id are removed in both workflow branches.
      resolve(JobStore.class).deleteJobs(task.getId());
    } else {

      // Case 2: Manual task

      taskStore.completeTask(taskId, formInstance);
      // Subtasks are collected at every depth. All of them are completed in one store call, and
      // each gets its own completion event.
      Map <ObjectId, Task> subtaskMap = taskStore.collectSubtaskMapRecursive(task);
      if (!subtaskMap.isEmpty()) {
        taskStore.completeAll(subtaskMap.keySet());
        for(Task openSubtask : subtaskMap.values()) {
          resolve(EventStore.class).insert(TaskCompletedEvent.create(organization.id, actor, openSubtask));
        }
      }
      // The workflow instance is looked up by an id built from the case id. It is read without a
      // lock and only serves the ended or null check in the close logic.
      workflowInstance = resolve(WorkflowInstanceStore.class).findWorkflowInstanceImplById(new WorkflowInstanceId(caze.getId().toString()));
      setLastUpdatedAndCheckClose(caze, workflowInstance);
    }

    // The event carries the time captured at the start and the form data created under the lock.
    TaskCompletedEvent taskCompletedEvent = TaskCompletedEvent.create(organization.id, actor, task);
    taskCompletedEvent.time(taskCompletedTime);
    taskCompletedEvent.form = formInstance;
    resolve(EventStore.class).insert(taskCompletedEvent);
    // Only an actor with an id is added as a case participant. The participant entry stores the
    // stripped completion event.
    if (actor != null && actor.getId() != null) {
      caseStore.addParticipant(task.getCaseId(), new Participant().id(actor.getId()).event(taskCompletedEvent.strip()));
    }
    return new TaskDetail(actor, task, workflowEngine, resolve(GroupStore.class), taskStore, 
            resolve(UserStore.class), CompiledAccessControlList.resolveIdentityIds(organization, actor));
  }

  /**
   * Always records a task completion on the case, and closes the case when the workflow is absent
   * or ended and no open task remains. Example: an ended workflow plus zero open tasks gives
   * closeCase=true. A running workflow never closes the case here. Closing sets the in-memory
   * flag, stores a CaseCloseEvent, deletes the case's jobs for the organization taken from
   * RequestContext, and notifies the calling subprocess activity if this workflow was started by
   * another. A null caze does nothing.
   */
  public void setLastUpdatedAndCheckClose(Case caze, WorkflowInstanceImpl workflowInstance) {
    boolean checkAutoClose = (workflowInstance==null || workflowInstance.isEnded());
    if (caze!=null) {
      ObjectId caseId = caze.getId();
      boolean closeCase = false;
      if (checkAutoClose) {
        closeCase = !resolve(TaskStore.class).caseHasOpenTasks(caseId);
      }
      resolve(CaseStore.class).updateCaseTaskCompleted(caseId, closeCase);
      if (closeCase) {
          // An already closed case still gets its task-completed update above. It does not get a
          // second close event or job cleanup.
          if (caze.isClosedNotNull()) {
            return;
          }
          caze.setClosed(true);
          CaseCloseEvent event = CaseCloseEvent.create(RequestContext.current().getAuthenticatedOrganizationId(), caseId);
          resolve(EventStore.class).insert(event);
          resolve(JobStore.class).deleteByCaseId(RequestContext.current().getAuthenticatedOrganizationId(),caseId);

          if (workflowInstance != null && workflowInstance.callingWorkflowInstanceId != null) {
            // The calling workflow instance and activity instance come from ids kept on the called
            // instance. The calling activity's type is cast to ProductSubProcessImpl without
            // checking.
            WorkflowInstanceImpl callingWorkflowInstance = workflowInstance.getLockedWorkflowInstance(workflowInstance.callingWorkflowInstanceId);
            ActivityInstanceImpl callingActivityInstance = callingWorkflowInstance.findActivityInstance(workflowInstance.callingActivityInstanceId);
            ProductSubProcessImpl subProcess = (ProductSubProcessImpl) callingActivityInstance.activity.activityType;
            subProcess.calledCaseEnded(callingActivityInstance, workflowInstance);
          }
      }
    }
  }

  /**
   * Reopen a task. Tasks with a form and canceled workflow tasks cannot be reopened.
   *
   * @param actor The currently logged in user.
   * @param organization The organization in which the task exists.
   * @param taskId The ID of the task to be reopened.
   * @return The current task information.
   */
  @Secured
  @Post("/{organizationKey}/tasks/{taskId}/reopen")
  public TaskDetail reopenTask(
          @Authorized User actor,
          @PathParam("organizationKey") Organization organization,
          @PathParam("taskId") ObjectId taskId) {
    TaskStore taskStore = resolve(TaskStore.class);
    Task task = taskStore.findForView(taskId, organization, actor);
    RequestLogger.setCaseId(task);
    NotFoundException.checkNotNull(task, "Task doesn't exist or you don't have permission");

    boolean hasEditAccess = task.hasAccess(organization, actor, "edit");
    // Besides actors with edit access, the assignee or a candidate may also reopen the task.
    ForbiddenException.checkTrue(hasEditAccess || task.isAssigneeOrCandidate(actor), "You don't have the permission to reopen the task.");
    BadRequestException.checkTrue(!task.hasForm(), "Tasks with a form cannot be reopened");
    // Canceled tasks are refused only when they belong to an activity instance. A canceled manual
    // task can be reopened.
    BadRequestException.checkTrue(task.getActivityInstanceId() == null || !task.isCanceledNotNull(), "Canceled workflow tasks cannot be reopened");
    
    // Clears both flags in memory to match what reopenTask writes in the store, so the returned
    // detail shows an open task.
    task.setCompleted(null);
    task.setCanceled(null);
    taskStore.reopenTask(organization.id, taskId);

    WorkflowInstanceImpl workflowInstance = null;
    WorkflowInstanceId workflowInstanceId = task.getWorkflowInstanceId();
    if (workflowInstanceId != null) {
      // Loaded without a lock and only used to build the returned TaskDetail.
      workflowInstance = resolve(WorkflowEngineImpl.class).getWorkflowInstanceStore().findWorkflowInstanceImplById(workflowInstanceId);
    }
    
    TaskReopenEvent taskReopenEvent = TaskReopenEvent.create(organization.id, actor, task);
    resolve(EventStore.class).insert(taskReopenEvent);
    return new TaskDetail(actor, task, workflowInstance, resolve(GroupStore.class), taskStore, 
            resolve(UserStore.class), CompiledAccessControlList.resolveIdentityIds(organization, actor));
  }

  @Secured
  @Post("/{organizationKey}/tasks")
  public TaskDetail createTask(@Authorized User actor,
          @PathParam("organizationKey") Organization organization,
          @Body NewTask newTask) {
    CaseStore caseStore = resolve(CaseStore.class);
    TaskStore taskStore = resolve(TaskStore.class);
    // A missing body becomes an empty NewTask, so it fails the case id check with a bad request
    // instead of a NullPointerException.
    if (newTask == null) {
      newTask = new NewTask();
    }
    BadRequestException.checkNotNull(newTask.getCaseId(), "No case ID specified.");
    RequestLogger.setCaseId(newTask);
    Case caze = caseStore.findForView(newTask.getCaseId(), organization, actor);
    NotFoundException.checkNotNull(caze, "Case " + newTask.getCaseId() + " doesn't exist or you don't have permission");
    Task parentTask = null;
    if (newTask.getParentId() != null) {
      parentTask = taskStore.findForView(newTask.getParentId(), organization, actor);
      NotFoundException.checkNotNull(parentTask, "Task " + newTask.getParentId() + " doesn't exist or you don't have permission");
    }
    // An assignee, if given, must be a member of the organization.
    BadRequestException.checkTrue( newTask.getAssigneeId() == null || organization.hasMember(newTask.getAssigneeId()), "The assignee "+newTask.getAssigneeId()+" is not a member of this organisation.");
    Task task = new Task();
    // The id is generated up front so that the event, the ACL entries and the case and parent
    // links can all refer to it before and after insert.
    task.setId(ObjectId.get());
    task.setOrganizationId(organization.id);
    task.setCreatorId(actor != null ? actor.id : null);
    task.name(newTask.getName());
    task.dueDate(newTask.getDueDate());
    task.setAssigneeId(newTask.getAssigneeId());
    task.setParentId(newTask.getParentId());
    task.setCaseId(caze.getId());

    // Add Participant and event
    TaskCreateEvent taskCreateEvent = TaskCreateEvent.create(task, actor);
    // Records the assignee with the stripped create event on the case object. This call receives
    // the assignee id even when it is null.
    caze.participant(newTask.getAssigneeId(), taskCreateEvent.strip());
    if (actor != null && actor.getId() != null) {
      caseStore.addParticipant(caze.getId(), new Participant().id(actor.getId()).event(taskCreateEvent.strip()));
    }

    // A subtask copies its parent's ACL and never falls back to the case's. A top-level task
    // copies the case's ACL. With neither present, the task has no ACL.
    AccessControlList access = null;
    if (parentTask != null) {
      if (parentTask.getAccess() != null) {
        access = parentTask.getAccess().copy();
      }
    } else {
      if (caze.getAccess() != null) {
        access = caze.getAccess().copy();
      }
    }
    // The creator always gets view and edit on the copied ACL. Each implicit identity of the task
    // gets implicitView, inherited with this task's id as the source.
    if (access != null) {
      access.permissionUser(actor, "view");
      access.permissionUser(actor, "edit");
      Set<AccessIdentity> identities = task.getImplicitAccessIdentities();
      if (!identities.isEmpty()) {
        for (AccessIdentity ai : identities) {
          access.inheritedPermission(ai, "implicitView", task.getId());
        }
      }
      task.setAccess(access);
    }

    // The task is stored first, then linked into the case in the store and in the in-memory case.
    taskStore.insert(task);
    caseStore.addTask(caze.getId(), task.getId());
    caze.addTaskId(task.getId());

    // Each implicit identity also gets implicit view access on the case, tied to this task's id.
    if (task.getAccess() != null) {
      final Set<AccessIdentity> identities = task.getImplicitAccessIdentities();
      for (AccessIdentity ai : identities) {
        caseStore.updateAddImplicitViewAccess(organization.id, caze.getId(), ai, task.getId());
      }
    }

    ObjectId parentId = newTask.getParentId();
    // A false return from adding the child to the parent is reported as a bad request.
    if (parentId != null && !taskStore.addTask(parentId, task.getId())) {
      throw new BadRequestException("Parent task " + parentId + " doesn't exist or you don't have permission");
    }

    // Event and Notification
    resolve(EventStore.class).insert(taskCreateEvent);
    // actor.getId() is called here without the null check used earlier in this method.
    resolve(Notifications.class).sendNewTaskAssignmentNotification(caze, task, organization, actor.getId());

    WorkflowEngineImpl workflowEngine = resolve(WorkflowEngineImpl.class);
    return new TaskDetail(actor, task, workflowEngine, resolve(GroupStore.class), taskStore, 
            resolve(UserStore.class), CompiledAccessControlList.resolveIdentityIds(organization, actor));
  }

  /**
   * Delete a task. Tasks that are associated with a process instance cannot be deleted individually.
   *
   * @param actor The currently logged in user.
   * @param organization The organization in which the task exists.
   * @param taskId The ID of the task to be deleted.
   */
  @Secured
  @Delete("/{organizationKey}/tasks/{taskId}")
  public void deleteTask(@Authorized User actor,
          @PathParam("organizationKey") Organization organization,
          @PathParam("taskId") ObjectId taskId) {
    // Unlike the other handlers, this one loads the task with edit access, so view-only actors get
    // not found.
    Task task = resolve(TaskStore.class).findForEdit(taskId, organization, actor);
    RequestLogger.setCaseId(task);
    NotFoundException.checkNotNull(task, "Task doesn't exist or you don't have permission");
    // Tasks driven by a workflow instance are refused. Only manual tasks are deleted here.
    BadRequestException.checkTrue(task.getWorkflowInstanceId() == null, 
            "Task " + taskId + " is associated with a process and hence can't be deleted individually. Delete the process instance instead.");

    ObjectId caseId = task.getCaseId();
    if (caseId != null) {
      // The case's reference to the task is removed before the task document itself.
      resolve(CaseStore.class).removeTask(caseId, taskId);
    }
    resolve(TaskStore.class).delete(taskId);
  }

  @Secured
  @Put("/{organizationKey}/tasks/{taskId}")
  public TaskDetail updateTask(@Authorized User actor, 
          @PathParam("organizationKey") Organization organization, 
          @PathParam("taskId") ObjectId taskId, 
          @Body PatchUpdate<Task> patchUpdate) {
    TaskStore taskStore = resolve(TaskStore.class);
    CaseStore caseStore = resolve(CaseStore.class);
    
    // An empty patch is rejected before any lookup.
    BadRequestException.checkTrue(!patchUpdate.isEmpty(), "Task in body is required");

    Task task = taskStore.findForView(taskId, organization, actor);
    NotFoundException.checkNotNull(task, "Task doesn't exist or you don't have permission");
    RequestLogger.setCaseId(task.getCaseId());

    // Is an edit update allowed?
    boolean hasEditAccess = task.getAccess() == null || task.getAccess().hasPermission(organization, actor, "edit");
    // Computed from the task as loaded, before the patch is applied, so it compares old values
    // with the submitted ones.
    boolean isAssignmentChanged = isAssignmentChanged(task, patchUpdate);
    boolean isActorAssigneeOrCandidate = task.isAssigneeOrCandidate(actor);
    
    // save TaskAssignment related fields in temporary variables before task object gets updated.
    ObjectId previousAssigneeId = task.getAssigneeId();
    ObjectId previousAssigneeGroupId = task.getAssigneeGroupId();

    Patch patch = taskStore.createPatch(task, patchUpdate);
    // Without edit access, an assignee or candidate may only send changes that
    // Task.isEditFieldUpdated does not flag. Anyone else is refused.
    if (!hasEditAccess) {
      if(isActorAssigneeOrCandidate) {
        if(Task.isEditFieldUpdated(patch)) {
          // Task assignee / candidate attempted to update another field than assignment
          throw new ForbiddenException("You're only allowed to update assginment of task "+taskId);
        }
      } else {
        throw new ForbiddenException("Not allowed to update task "+taskId);
      }
    }

    // An empty patch skips the write, and the task loaded above is returned as is.
    if (!patch.isEmpty()) {
      task = taskStore.updateTask(patch);
    }

    // Runs only when the assignee or assignee group actually changed. It updates roles and
    // implicit access, stores an assign event, notifies, adds the new assignee as participant and
    // removes the old assignee's assign event for this task.
    if (isAssignmentChanged) {
      ObjectId assigneeId = task.getAssigneeId();
      Case caze = caseStore.findForView(task.getCaseId());

      // update role assignment(groups/candidates)  and implicit access on case
      taskStore.updateRoleAssignmentAndImplicitView(task, previousAssigneeId, previousAssigneeGroupId);

      // Insert Task assign event and notification
      TaskAssignEvent event = TaskAssignEvent.create(organization.getId(), actor, task);
      resolve(EventStore.class).insert(event);
      resolve(Notifications.class).sendTaskAssignmentNotification(caze, task, organization, actor.getId());

      // Add Participant
      caseStore.addParticipant(task.getCaseId(), new Participant().id(assigneeId).event(event.strip()));
      // Remove this task's assign event from the previous assignee's participant entry
      caseStore.removeEventFromParticipant(organization, task.getCaseId(), previousAssigneeId, taskId, TaskAssignEvent.class);
    }

    // The case's update marker is touched for every accepted update, including an empty patch.
    if (task.getCaseId() != null) {
      caseStore.updateCaseTaskUpdated(task.getCaseId());
    }
    WorkflowEngineImpl workflowEngine = resolve(WorkflowEngineImpl.class);
    return new TaskDetail(actor, task, workflowEngine, resolve(GroupStore.class), taskStore, 
            resolve(UserStore.class), CompiledAccessControlList.resolveIdentityIds(organization, actor));
  }

  /**
   * Returns if taskassignment is changed comparing values of {@link Task} and {@link PatchUpdate}.
   * Task assignment covers updates for individual assignee(assigneeId) or assignee group(assigneeGroupId).
   * @param originalTask has original not yet updated instance of {@link Task}
   * @param patchUpdate with PatchUpdate instance of {@link Task}
   * @return true if assignment of {@link Task} is changed , otherwise false
   */
  private boolean isAssignmentChanged(Task originalTask, PatchUpdate<Task> patchUpdate) {
    boolean isAssigned =
            patchUpdate.contains("assigneeId")
                    && ((originalTask.getAssigneeId() == null && patchUpdate.updates.getAssigneeId() != null)
                    || (originalTask.getAssigneeId() != null && !originalTask.getAssigneeId().equals(patchUpdate.updates.getAssigneeId())));

    boolean isUnAssigned = patchUpdate.contains("assigneeId")
            && originalTask.getAssigneeId() != null && patchUpdate.updates.getAssigneeId() == null;

    boolean isGroupAssigned = patchUpdate.contains("assigneeGroupId")
            && ((originalTask.getAssigneeGroupId() == null && patchUpdate.updates.getAssigneeGroupId() != null)
            || (originalTask.getAssigneeGroupId() != null && !originalTask.getAssigneeGroupId().equals(patchUpdate.updates.getAssigneeGroupId())));

    boolean isGroupUnAssigned = patchUpdate.contains("assigneeGroupId")
            && originalTask.getAssigneeGroupId() != null && patchUpdate.updates.getAssigneeGroupId() == null;

    return isAssigned || isUnAssigned || isGroupAssigned || isGroupUnAssigned;
  }

  /**
   * Return a {@link Query query} with access criteria built for the provided input parameters.
   */
  protected Query createTaskQuery(User actor, Organization organization, List<String> involvements, 
          List<String> dueDate, ObjectId editorWorkflowId, Boolean completed, User assigneeUser, Boolean isCandidate) {
    // Every query requires view or implicitView access for the actor and matches the organization
    // id.
    Query query = new Query()
      .access(actor, organization, "view", "implicitView")
      .organizationId(organization.id);

    // Each helper adds at most one OR group of criteria to the query, and adds nothing when its
    // input is null or selects no known option.
    addInvolvementPart(actor, organization, involvements, query);
    addDueDatePart(dueDate, query);
    addAssigneePart(assigneeUser, isCandidate, query);

    // completed=false matches only tasks with no completed field at all. A null value applies no
    // completion filter.
    if (completed != null) {
      if (completed) {
        query.equal("completed", true);
      } else {
        query.doesNotExist("completed");
      }
    }

    if (editorWorkflowId != null) {
      // The process id is compared as its string form against sourceWorkflowId.
      query.equal("sourceWorkflowId", editorWorkflowId.toString());
    }

    return query;
  }

  /**
   * Matches tasks assigned to the user. With isCandidate it also matches tasks without an
   * individual assignee where the user is a candidate, or where one of the user's groupIds is a
   * candidate group or the assignee group. isCandidate is unboxed here, and getTasks supplies
   * false as its default.
   */
  private static void addAssigneePart(User assigneeUser, Boolean isCandidate, Query taskQuery) {
    if (assigneeUser != null) {
      List<Query> queryParts = new ArrayList<>();
      queryParts.add(new Query().equal("assigneeId", assigneeUser.id));
      if (isCandidate) {
        Query candidate = new Query().equal("candidateIds", assigneeUser.id);
        Query unassigned = new Query().doesNotExist("assigneeId");
        queryParts.add(new Query().and(candidate, unassigned));
        if (assigneeUser.groupIds != null) {
          Query inCandidateGroup = new Query().in("candidateGroupIds", assigneeUser.groupIds);
          queryParts.add(new Query().and(inCandidateGroup, unassigned));

          Query inAssigneeGroup = new Query().in("assigneeGroupId", assigneeUser.groupIds);
          queryParts.add(new Query().and(inAssigneeGroup, unassigned));
        }
      }
      taskQuery.or(queryParts);
    }
  }

  /**
   * Each recognised keyword adds one or more alternatives, and a task matching any of them passes.
   * Unknown keywords are ignored. For example, ["assignedToMe","unassigned"] matches tasks
   * assigned to the actor or to no one.
   */
  private void addInvolvementPart(User actor, Organization organization, List<String> involvements, Query query) {
    if (involvements != null) {
      log.debug("Involvement: " + involvements);
      List<Query> involvementCriteria = new ArrayList<>();
      if (involvements.contains("iStarted")) {
        involvementCriteria.add(new Query().equal("creatorId", actor.id));
      }
      if (involvements.contains("assignedToMe")) {
        involvementCriteria.add(new Query().equal("assigneeId", actor.id));
      }
      if (involvements.contains("imaCandidate")) {
        involvementCriteria.add(new Query()
          .and(new Query().equal("candidateIds", actor.id), new Query().doesNotExist("assigneeId")));
        // Group ids come from the group store for the actor, while addAssigneePart uses the
        // groupIds held on the user object.
        List<ObjectId> actorGroupIds = resolve(GroupStore.class).findDistinctGroupIds(organization.id, actor.id);
        if(actorGroupIds != null) {
          involvementCriteria.add(
            new Query().and(new Query().in("candidateGroupIds", actorGroupIds), new Query().doesNotExist("assigneeId")));
          involvementCriteria.add(
            new Query().and(new Query().in("assigneeGroupId", actorGroupIds), new Query().doesNotExist("assigneeId")));
        }
      }
      if (involvements.contains("unassigned")) {
        // no individual assignee
        involvementCriteria.add(new Query().doesNotExist("assigneeId"));
      }
      if (involvements.contains("assignedToOther")) {
        involvementCriteria.add(new Query().and(
          new Query().exists("assigneeId"),
          new Query().notEqual("assigneeId", actor.id)
          ));
      }

      if (!involvementCriteria.isEmpty()) {
        query.or(involvementCriteria);
      }
    }
  }

  /**
   * Buckets are relative to midnight of today as given by Time.now, and the keywords are OR-ed.
   * beginningOfNextWeek is the Monday of the week one week ahead. From a Wednesday this is the
   * coming Monday, five days later. From a Sunday it is tomorrow, which makes "thisweek" match
   * nothing.
   */
  private static void addDueDatePart(List<String> dueDate, Query query) {
    if (dueDate != null) {
      List<Query> dueDateCriteria = new ArrayList<>();
      LocalDateTime beginningOfTodayJoda = Time.now().withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
      Date beginningOfToday = beginningOfTodayJoda.toDate();
      Date beginningOfTomorrow = beginningOfTodayJoda.plusDays(1).toDate();
      Date beginningOfNextWeek = beginningOfTodayJoda.plusWeeks(1).withDayOfWeek(1).toDate();
      if (dueDate.contains("overdue")) {
        // Due before today's midnight. Tasks due earlier today fall under "today", not "overdue".
        dueDateCriteria.add(new Query().lt("dueDate", beginningOfToday));
      }
      if (dueDate.contains("today")) {
        dueDateCriteria.add(new Query().and(
          new Query().gte("dueDate", beginningOfToday),
          new Query().lt("dueDate", beginningOfTomorrow)
          ));
      }
      if (dueDate.contains("thisweek")) {
        dueDateCriteria.add(new Query().and(
          new Query().gte("dueDate", beginningOfTomorrow),
          new Query().lt("dueDate", beginningOfNextWeek))
          );
      }
      if (dueDate.contains("later")) {
        dueDateCriteria.add(new Query().gte("dueDate", beginningOfNextWeek));
      }
      if (dueDate.contains("notdue")) {
        // Tasks without a due date appear only under "notdue", because the range buckets need a
        // value.
        dueDateCriteria.add(new Query().doesNotExist("dueDate"));
      }
      if (!dueDateCriteria.isEmpty()) {
        query.or(dueDateCriteria);
      }
    }
  }
}
