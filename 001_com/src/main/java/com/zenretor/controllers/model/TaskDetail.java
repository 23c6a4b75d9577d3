/*
 * Builds a detail view of a stored task for a given actor: it copies the task's own fields, then
 * resolves linked users, the assignee group, nested subtasks, candidates and, from the running
 * workflow, a fallback description and a form. Either constructor runs initTask, then
 * resolveSubtasks, resolveDetails and resolveParticipants in that order. The store-based path
 * first loads a task map, a user map and a group map in one pass. The map-based path takes those
 * maps ready-made. Each nested subtask is built through the map-based constructor with the same
 * maps and workflow instance, so the whole tree shares one set of lookups.
 */
package com.zenretor.controllers.model;

import com.zenretor.Configuration;
import com.zenretor.Zenretor;
import com.zenretor.model.Group;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.acl.CompiledAccessControlList;
import com.zenretor.product.activities.UserTaskImpl;
import com.zenretor.product.db.stores.TaskStore;
import com.zenretor.product.db.stores.identity.GroupStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.form.FormInstance;
import com.zenretor.product.task.CandidateContainer;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Task;
import com.zenretor.product.task.TaskReference;
import com.zenretor.util.StringUtil;
import com.zenretor.workflow.api.json.JsonIgnore;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.impl.WorkflowEngineImpl;
import com.zenretor.workflow.impl.util.Lists;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/**
 * Serves as both a task reference and a candidate container, so the task store can fill in this
 * object's candidates itself.
 */
public class TaskDetail implements TaskReference, CandidateContainer {

  public ObjectId id;
  public ObjectId organizationId;

  public String name;
  public String description;

  public ObjectId creatorId;
  public LocalDateTime createTime;

  public ObjectId assigneeId;
  public ObjectId assigneeGroupId;
  
  public List<ObjectId> candidateIds;
  public List<ObjectId> candidateGroupIds;

  public ObjectId caseId;

  public ObjectId parentId;
  /**
   * Set from the task at first, then replaced in resolveSubtasks by only the ids found in the task
   * map.
   */
  public List<ObjectId> subtaskIds;

  public LocalDateTime dueDate;
  public LocalDateTime lastUpdated;

  public Boolean canceled;
  public Boolean completed;

  protected Boolean hasForm;
  protected String sourceWorkflowId;
  /**
   * Starts as the task's stored form instance. resolveDetails builds one from the workflow only
   * when the task has a form and none is stored.
   */
  protected FormInstance form;
  
  /**
   * Stays null when the task has no access list; otherwise it is compiled against the viewer's
   * identity ids.
   */
  public CompiledAccessControlList access;

  // --- detailed information that is resolved with additional database lookups ---------------------
  public User creator;
  public User assignee;

  public Group assigneeGroup;

  /**
   * Stays null when subtaskIds is null; otherwise it holds one entry per subtask found, in
   * subtaskIds order.
   */
  public List<TaskDetail> subtasks;

  /**
   * Created eagerly so it is never null before taskStore.loadCandidates fills it.
   */
  public CandidatesDetail candidates = new CandidatesDetail();

  protected Case caze;

  protected EditorWorkflow sourceWorkflow;
  
  // --- Database access if required by business logic ----------------------------------------------

  @JsonIgnore
  private TaskStore taskStore;
  @JsonIgnore
  private UserStore userStore;
  @JsonIgnore
  private GroupStore groupStore;

  /**
   * Leaves the stores null, so initialise must not be called on an instance built this way,
   * because it dereferences all three stores.
   */
  public TaskDetail() {
  }

  /**
   * The stores are assigned after initTask and before initialise because initialise reads from
   * taskStore, userStore and groupStore.
   */
  public TaskDetail(User actor, Task task, WorkflowInstanceImpl workflowInstance, GroupStore groupStore, TaskStore taskStore, UserStore userStore, Set<ObjectId> identities) {
    initTask(task, identities);
    
    this.groupStore = groupStore;
    this.taskStore = taskStore;
    this.userStore = userStore;
    initialise(actor, task, workflowInstance, identities);
  }

  public TaskDetail(User actor, Task task, WorkflowEngineImpl workflowEngine, GroupStore groupStore, TaskStore taskStore, UserStore userStore, Set<ObjectId> identities) {
    // The workflow instance is null when the task has no workflow instance id, and resolveDetails
    // then skips the workflow-based description and form.
    this(actor, task, getWorkflowInstance(task, workflowEngine), groupStore, taskStore, userStore, identities);
  }

  /*
  Resolves details from the given, already loaded group, task and user maps
   */
  public TaskDetail(User actor, Task task, WorkflowInstanceImpl workflowInstance, Map<ObjectId, Group> groupMap, Map<ObjectId, Task> taskMap, Map<ObjectId, User> userMap, GroupStore groupStore, TaskStore taskStore, UserStore userStore, Set<ObjectId> identities) {
    // The maps are used as given, with no store lookups. The stores must still be set, because
    // resolveParticipants calls taskStore.loadCandidates for this task and for every nested
    // subtask.
    initTask(task, identities);
    this.groupStore = groupStore;
    this.taskStore = taskStore;
    this.userStore = userStore;
    // Subtasks are resolved before this task's own details, so children are fully built by the
    // time the parent's description and form are set.
    resolveSubtasks(actor, workflowInstance, groupMap, taskMap, userMap, identities);
    resolveDetails(actor, task, workflowInstance, groupMap, taskMap, userMap);
    resolveParticipants(actor, userMap);
  }

  private static WorkflowInstanceImpl getWorkflowInstance(Task task, WorkflowEngineImpl workflowEngine) {
    WorkflowInstanceId workflowInstanceId = task.getWorkflowInstanceId();
    if (workflowInstanceId != null) {
      return workflowEngine
        .getWorkflowInstanceStore()
        .findWorkflowInstanceImplById(workflowInstanceId);
    }
    return null;
  }
  
  private void initTask(Task task, Set<ObjectId> identities) {
    this.id = task.getId();
    this.organizationId = task.getOrganizationId();
    this.name = task.getName();
    this.description = task.getDescription();
    // Compiling needs the viewer's identities, so the same raw list can yield different results
    // for different actors.
    if (task.getAccess()!=null) {
      this.access = new CompiledAccessControlList(task.getAccess(), identities);
    }
    this.creatorId = task.getCreatorId();
    this.createTime = task.getCreateTime();
    this.assigneeId = task.getAssigneeId();
    this.assigneeGroupId = task.getAssigneeGroupId();
    this.candidateIds = task.getCandidateIds();
    this.candidateGroupIds = task.getCandidateGroupIds();
    this.caseId = task.getCaseId();
    this.parentId = task.getParentId();
    this.subtaskIds = task.getSubtaskIds();
    this.dueDate = task.getDueDate();
    this.lastUpdated = task.getLastUpdated();
    this.canceled = task.isCanceled();
    this.completed = task.isCompleted();
    this.hasForm = task.hasForm();
    this.sourceWorkflowId = task.getSourceWorkflowId();
    this.form = task.getFormInstance();
  }
  
  public void initialise(User actor, Task task, WorkflowInstanceImpl workflowInstance, Set<ObjectId> identities) {
    // This single map is passed down to every nested subtask, so building the tree needs no
    // further task queries.
    Map<ObjectId, Task> taskMap = taskStore.collectSubtaskMapRecursive(task);
    List<ObjectId> userIds = new ArrayList<ObjectId>();
    List<ObjectId> groupIds = new ArrayList<ObjectId>();
    // Fills both id lists from this task and the tasks in taskMap, so one user query and one group
    // query cover the whole tree.
    task.collectIdentityIds(userIds, groupIds, taskMap);
    Map<ObjectId, User> userMap = userStore.findStubMap(userIds);
    Map<ObjectId, Group> groupMap = groupStore.getGroupMap(groupIds);    
    
    resolveSubtasks(actor, workflowInstance, groupMap, taskMap, userMap, identities);
    resolveDetails(actor, task, workflowInstance, groupMap, taskMap, userMap);
    resolveParticipants(actor, userMap);
  }

  private void resolveDetails(User actor, Task task, WorkflowInstanceImpl workflowInstance, Map<ObjectId, Group> groupMap, Map<ObjectId, Task> taskMap, Map<ObjectId, User> userMap) {
    
    
    if (assigneeGroupId!=null) {
      // assigneeGroup stays null when the group is absent from the map.
      assigneeGroup = groupMap.get(assigneeGroupId);
    }
    if (workflowInstance != null) {
      ActivityInstanceImpl activityInstance = workflowInstance.findActivityInstance(task.getActivityInstanceId());
      if (activityInstance != null) {
        // Falls back to the activity definition's description only when the task's own description
        // is null or whitespace; for example "  " is replaced, while "Review" is kept.
        if (StringUtil.isNullOrWhitespace(getDescription())) {
          description = activityInstance.getActivity().activity.getDescription();
        }

        if (task.hasForm() && form == null) {
          // Assumes the activity type is a UserTaskImpl; any other type throws a
          // ClassCastException here.
          UserTaskImpl userTask = (UserTaskImpl) activityInstance.getActivity().getActivityType();
          if (userTask.formBindings!=null) {
            // When the activity has no form bindings, form stays null even though hasForm is true.
            form = userTask.formBindings.createFormInstance(activityInstance);
          }
        }
      }
    }
  }

  private void resolveSubtasks(User actor, WorkflowInstanceImpl workflowInstance, Map<ObjectId, Group> groupMap, Map<ObjectId, Task> taskMap, Map<ObjectId, User> userMap, Set<ObjectId> identities) {
    if (subtaskIds != null) {
      subtasks = new ArrayList<>();
      
      List<ObjectId> filteredSubTaskIds = new ArrayList<>();
      for (ObjectId subtaskId : subtaskIds) {
        // Ids missing from the task map are skipped rather than failing.
        Task subtask = Lists.getValue(subtaskId, taskMap);
        if (subtask != null) {
          filteredSubTaskIds.add(subtaskId);
          // The parent's workflow instance is passed on, so each child looks up its activity
          // instance within that same instance.
          TaskDetail subtaskDetail = new TaskDetail(actor, subtask, workflowInstance, groupMap, taskMap, userMap, groupStore, taskStore, userStore, identities);
          subtasks.add(subtaskDetail);
        }
      }
      // For example, subtaskIds [a, b, c] with only a and c in taskMap becomes [a, c], matching
      // the two entries in subtasks.
      subtaskIds = filteredSubTaskIds;
    }
  }

  private void resolveParticipants(User actor, Map<ObjectId, User> userMap) {
    // creatorId is copied by initTask; creator stays null when the creator is missing from the map.
    this.creator = userMap.get(creatorId);
    // assignee stays null when assigneeId is missing from the user map.
    this.assignee = userMap.get(assigneeId);
    
    // Passes this object as the candidate container, so the store writes the resolved candidates
    // into it.
    taskStore.loadCandidates(actor, this);  
  }


  /**
   * A task whose case id differs from its own id links under its case; for case X and task Y the
   * path is "/case/X/task/Y". A task with no case id, or one that is its own case, links as
   * "/case/Y".
   */
  public static String getLink(Task task, Organization organization, Configuration configuration) {
    if (task.getCaseId() != null && ! task.getCaseId().equals(task.getId())) {
      return Zenretor.getBaseUrl(organization, configuration) + "/case/" + task.getCaseId() + "/task/" + task.getId();
    }
    return Zenretor.getBaseUrl(organization, configuration) + "/case/" + task.getId();
  }

  public List<TaskDetail> getSubtasks() {
    return subtasks;
  }
  
  public User getCreator() {
    return creator;
  }

  public User getAssignee() {
    return assignee;
  }
  
  @Override
  public CandidatesDetail getCandidates() {
    return candidates;
  }
  
  @Override
  public ObjectId getId() {
    return id;
  }
  
  @Override
  public ObjectId getCaseId() {
    return caseId;
  }
  
  @Override
  public String getName() {
    return name;
  }
  
  @Override
  public ObjectId getOrganizationId() {
    return organizationId;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public void setOrganizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
  }

  public void setName(String name) {
    this.name = name;
  }
  
  /**
   * Fluent form of setName that returns this so calls can be chained.
   */
  public TaskDetail name(String name) {
    this.name = name;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public ObjectId getCreatorId() {
    return creatorId;
  }

  public void setCreatorId(ObjectId creatorId) {
    this.creatorId = creatorId;
  }

  public LocalDateTime getCreateTime() {
    return createTime;
  }

  public void setCreateTime(LocalDateTime createTime) {
    this.createTime = createTime;
  }
  
  public ObjectId getAssigneeId() {
    return assigneeId;
  }
  
  public void setAssigneeId(ObjectId assigneeId) {
    this.assigneeId = assigneeId;
  }
  
  public TaskDetail assigneeId(ObjectId assigneeUserId) {
    this.assigneeId = assigneeUserId;
    return this;
  }

  /**
   * Returns false whatever the candidate lists or the candidates field contain.
   */
  @Override
  public boolean hasCandidates() {
    return false;
  }

  @Override
  public List<ObjectId> getCandidateIds() {
    return candidateIds;
  }
  
  public void setCandidateIds(List<ObjectId> candidateUserIds) {
    this.candidateIds = candidateUserIds;
  }
  
  public TaskDetail candidateIds(List<ObjectId> candidateUserIds) {
    this.candidateIds = candidateUserIds;
    return this;
  }

  @Override
  public List<ObjectId> getCandidateGroupIds() {
    return candidateGroupIds;
  }
  
  public void setCandidateGroupIds(List<ObjectId> candidateGroupIds) {
    this.candidateGroupIds = candidateGroupIds;
  }

  public void setCaseId(ObjectId caseId) {
    this.caseId = caseId;
  }

  public ObjectId getParentId() {
    return parentId;
  }

  public void setParentId(ObjectId parentId) {
    this.parentId = parentId;
  }

  public List<ObjectId> getSubtaskIds() {
    return subtaskIds;
  }

  public void setSubtaskIds(List<ObjectId> subtaskIds) {
    this.subtaskIds = subtaskIds;
  }

  public LocalDateTime getDueDate(){
    return dueDate;
  }

  public void setDueDate(LocalDateTime dueDate) {
    this.dueDate = dueDate;
  }
  
  public TaskDetail dueDate(LocalDateTime dueDate) {
    this.dueDate = dueDate;
    return this;
  }

  public LocalDateTime getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(LocalDateTime lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public Boolean isCanceled() {
    return canceled;
  }
  
  /**
   * Treats null as not canceled, so a task with no stored flag gives false.
   */
  public boolean isCanceledNotNull() {
    return Boolean.TRUE.equals(canceled);
  }

  public void setCanceled(Boolean canceled) {
    this.canceled = canceled;
  }

  public Boolean isCompleted() {
    return completed;
  }
  
  public boolean isCompletedNotNull() {
    // Null counts as not completed, unlike isCompleted, which returns the raw Boolean and may be
    // null.
    return Boolean.TRUE.equals(completed);
  }

  public void setCompleted(Boolean completed) {
    this.completed = completed;
  }
  
  public Boolean getHasForm() {
    return hasForm;
  }

  public void setHasForm(Boolean hasForm) {
    this.hasForm = hasForm;
  }

  public String getSourceWorkflowId() {
    return sourceWorkflowId;
  }

  public void setSourceWorkflowId(String sourceWorkflowId) {
    this.sourceWorkflowId = sourceWorkflowId;
  }

  public FormInstance getForm() {
    return form;
  }

  public void setForm(FormInstance form) {
    this.form = form;
  }
  
  public CompiledAccessControlList getAccess() {
    return access;
  }
  
  public void setAccess(CompiledAccessControlList access) {
    this.access = access;
  }

  public void setCreator(User creator) {
    this.creator = creator;
  }

  public void setAssignee(User assignee) {
    this.assignee = assignee;
  }

  @Override
  public void setCandidates(CandidatesDetail candidates) {
    this.candidates = candidates;
  }

  public void setSubtasks(List<TaskDetail> subtasks) {
    this.subtasks = subtasks;
  }

  public ObjectId getAssigneeGroupId() {
    return assigneeGroupId;
  }

  public void setAssigneeGroupId(ObjectId assigneeGroupId) {
    this.assigneeGroupId = assigneeGroupId;
  }

  public TaskDetail assigneeGroupId(ObjectId assigneeGroupId) {
    this.assigneeGroupId = assigneeGroupId;
    return this;
  }

  public Group getAssigneeGroup() {
    return assigneeGroup;
  }

  public void setAssigneeGroup(Group assigneeGroup) {
    this.assigneeGroup = assigneeGroup;
  }

}
