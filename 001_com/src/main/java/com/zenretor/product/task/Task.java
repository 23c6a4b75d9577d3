/*
 * Holds one task or case record and the logic that works on its users, groups and subtasks. Fluent
 * setters such as name(...) and candidateId(...) build a task, keeping nameLower in step with
 * name. applyPatches copies chosen fields into a Patch and always stamps lastUpdated. Subtasks are
 * linked only by id and are resolved through a caller-supplied map keyed by task id, which
 * checkTaskIds and collectIdentityIds walk recursively. Access checks let everyone through while
 * no access list is set; otherwise they defer to the AccessControlList.
 */
package com.zenretor.product.task;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.acl.AccessControlledObject;
import com.zenretor.product.acl.AccessIdentity;
import com.zenretor.product.acl.GroupIdentity;
import com.zenretor.product.acl.UserIdentity;
import com.zenretor.product.common.Identifiable;
import com.zenretor.product.db.Patch;
import com.zenretor.product.form.FormInstance;
import com.zenretor.rest.Patchable;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.api.workflow.Extensible;
import com.zenretor.workflow.impl.util.Lists;
import com.zenretor.workflow.impl.util.Time;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/** A single task to work on.
 * Each task belongs to a case.  A case can also be a task itself.  In that case, 
 * the id of the case equals the id of the task. */
public class Task extends Extensible implements AccessControlledObject, Patchable<Task>, Identifiable, TaskReference {

  /**
   * When this id equals caseId, the task is itself the case (see isCase).
   */
  public ObjectId id;
  
  public ObjectId organizationId;

  public String name;
  /**
   * Lower-cased copy of name; name(...), setName and applyPatches recompute it, but setNameLower
   * writes it directly and can leave it out of step.
   */
  public String nameLower;
  
  public String description;

  /**
   * Null means no restriction: both hasAccess overloads then return true for any identity and
   * action.
   */
  public AccessControlList access;
  
  public ObjectId creatorId;
  public LocalDateTime createTime;

  /**
   * Single assigned user and group; these and the candidate lists feed
   * getImplicitAccessIdentities, collectIdentityIds and isAssigneeOrCandidate.
   */
  public ObjectId assigneeId;
  public ObjectId assigneeGroupId;
  /**
   * Stay null until the first candidateId(...) or candidateGroupId(...) call creates them; readers
   * treat null and empty alike.
   */
  public List<ObjectId> candidateIds;
  public List<ObjectId> candidateGroupIds;
  
  public ObjectId caseId;
  
  public ObjectId parentId;
  /**
   * Ids only; checkTaskIds and collectIdentityIds look each one up in a map of tasks keyed by id.
   */
  public List<ObjectId> subtaskIds;
  
  public LocalDateTime dueDate;
  public LocalDateTime lastUpdated;
  /**
   * Three-state flags where null means unset; isCanceledNotNull and isCompletedNotNull read null
   * as false.
   */
  public Boolean canceled;
  public Boolean completed;
  
  public String activityId;
  public String activityInstanceId;
  protected Boolean activityInstanceMessage;
  /**
   * This flag alone is not enough for hasForm to be true; a workflowInstanceId is also needed
   * unless a form instance is set.
   */
  protected Boolean hasForm;
  
  protected WorkflowInstanceId workflowInstanceId;
  protected String sourceWorkflowId;
  protected WorkflowId workflowId;
  protected String roleVariableId;
  
  protected FormInstance form;
  
  public Task() {
  }

  /** Copy constructor; nameLower and roleVariableId are not copied. */
  public Task(Task clonedTask) {
    // The copy is shallow: lists, the access list and the form are shared by reference, so
    // candidateId or addSubtaskId on the copy also change the original's lists when those are
    // non-null.
    this.id = clonedTask.id;
    this.organizationId = clonedTask.organizationId;
    this.name = clonedTask.name;
    this.description = clonedTask.description;
    this.access = clonedTask.access;
    this.creatorId = clonedTask.creatorId;
    this.createTime = clonedTask.createTime;
    this.assigneeId = clonedTask.assigneeId;
    this.assigneeGroupId = clonedTask.assigneeGroupId;
    this.candidateIds = clonedTask.candidateIds;
    this.candidateGroupIds = clonedTask.candidateGroupIds;
    this.caseId = clonedTask.caseId;
    this.parentId = clonedTask.parentId;
    this.subtaskIds = clonedTask.subtaskIds;
    this.dueDate = clonedTask.dueDate;
    this.lastUpdated = clonedTask.lastUpdated;
    this.canceled = clonedTask.canceled;
    this.completed = clonedTask.completed;
    this.activityId = clonedTask.activityId;
    this.activityInstanceId = clonedTask.activityInstanceId;
    this.activityInstanceMessage = clonedTask.activityInstanceMessage;

    this.form = clonedTask.form;
    this.hasForm = clonedTask.hasForm;
    this.workflowInstanceId = clonedTask.workflowInstanceId;
    this.sourceWorkflowId = clonedTask.sourceWorkflowId;
    this.workflowId = clonedTask.workflowId;
  }
  
  /**
   * Name, description, assignee user and group, due date and candidate user ids go through the
   * checked patch calls; candidateGroupIds is not among them. nameLower is written only when the
   * patch reports a name update, and lastUpdated is always set to Time.now().
   */
  @Override
  public void applyPatches(Patch patch) {
    patch.string(name, "name");
    if (patch.hasFieldUpdate("name")) {
      patch.stringUnchecked(name!=null ? name.toLowerCase() : null, "nameLower");
    }
    patch.string(description, "description");
    patch.objectId(assigneeId, "assigneeId");
    patch.objectId(assigneeGroupId, "assigneeGroupId");
    patch.date(dueDate, "dueDate");
    patch.arrayObjectId(candidateIds, "candidateIds");
    patch.dateUnchecked(Time.now(), "lastUpdated");
  }
  
  /**
   * Only description, dueDate and name count as edit fields; a patch that changes only the
   * assignee or candidates returns false.
   */
  public static boolean isEditFieldUpdated(Patch patch) {
    return patch.hasFieldUpdate("description") 
         || patch.hasFieldUpdate("dueDate") 
         || patch.hasFieldUpdate("name");
  }

  /**
   * Checks that every subtask id in the tree can be resolved from the map, depth first. The
   * recursion assumes the subtask links form no cycle.
   */
  public void checkTaskIds(Map<ObjectId,Task> tasks) {
    if (this.subtaskIds != null) {
      for (ObjectId subtaskId : this.subtaskIds) {
        Task subtask = tasks.get(subtaskId);
        // The message lists every id the map holds, so the missing id can be compared against
        // them.
        if (subtask == null) {
          throw new RuntimeException("Subtask "+subtaskId+" is not available in cache: "+tasks.keySet());
        }
        subtask.checkTaskIds(tasks);
      }
    }
  }
  
  /**
   * Appends this task's creator, assignee and candidate user ids to the user list and its group
   * ids to the group list, then recurses into each subtask.
   */
  public void collectIdentityIds(List<ObjectId> collectedUserIds, List<ObjectId> collectedGroupIds, Map<ObjectId,Task> tasksMap) {
    Lists.collect(collectedUserIds, creatorId);
    Lists.collect(collectedUserIds, assigneeId);
    Lists.collect(collectedUserIds, candidateIds);
    Lists.collect(collectedGroupIds, candidateGroupIds); 
    Lists.collect(collectedGroupIds, assigneeGroupId); 
    if (this.subtaskIds != null) {
      for (ObjectId subtaskId : this.subtaskIds) {
        // Unlike checkTaskIds there is no null check here: an id missing from tasksMap gives a
        // NullPointerException on the recursive call, so the map must hold the whole subtask tree.
        Task subtask = tasksMap.get(subtaskId);
        subtask.collectIdentityIds(collectedUserIds, collectedGroupIds, tasksMap);
      }
    }
  }

  /**
   * Gathers the creator, the assignee and candidate users, and the assignee and candidate groups
   * as identities, skipping null fields and lists. Subtasks are not visited, unlike in
   * collectIdentityIds.
   */
  public Set<AccessIdentity> getImplicitAccessIdentities() {
    Set<AccessIdentity> identities = new HashSet<>();
    if (creatorId!=null) {
      identities.add(new UserIdentity(creatorId));
    }
    if (assigneeId!=null) {
      identities.add(new UserIdentity(assigneeId));
    }
    if (candidateIds!=null) {
      for (ObjectId candidateId : candidateIds) {
        identities.add(new UserIdentity(candidateId));
      }
    }
    if (assigneeGroupId!=null) {
      identities.add(new GroupIdentity(assigneeGroupId)); 
    }
    if (candidateGroupIds!=null) {
      for (ObjectId candidateGroupId : candidateGroupIds) {
        identities.add(new GroupIdentity(candidateGroupId)); 
      }
    }
    return identities;
  }

  /** convenience method to check wether this task shows a case */
  public boolean isCase() {
    // A task with a null id is never a case, even when caseId is also null.
    return this.id!=null && this.id.equals(caseId);
  }
  
  public Task name(String name) {
    this.name = name;
    this.nameLower = name!=null ? name.toLowerCase() : null;
    return this;
  }

  public Task description(String description) {
    this.description = description;
    return this;
  }

  public Task assigneeId(ObjectId assigneeId) {
    this.assigneeId = assigneeId;
    return this;
  }
  
  /**
   * new ObjectId(String) throws IllegalArgumentException when the text is not a valid ObjectId hex
   * string.
   */
  public Task assigneeId(String assigneeId) {
    this.assigneeId = new ObjectId(assigneeId);
    return this;
  }
  
  public Task assigneeGroupId(ObjectId assigneeGroupId) {
    this.assigneeGroupId = assigneeGroupId;
    return this;
  }
  
  /**
   * Creates the list on first use and appends without checking for duplicates, so adding the same
   * id twice stores it twice.
   */
  public Task candidateId(ObjectId candidateId) {
    if (this.candidateIds == null) {
      this.candidateIds = new ArrayList<>();
    }
    this.candidateIds.add(candidateId);
    return this;
  }
  
  /**
   * Parses the string with new ObjectId and then goes through the ObjectId overload, so the same
   * lazy list creation applies.
   */
  public Task candidateId(String candidateId) {
    candidateId(new ObjectId(candidateId));
    return this;
  }

  @Override
  public ObjectId getId() {
    return id;
  }

  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }
  
  public Task id(ObjectId id) {
    this.id = id;
    return this;
  }

  @Override
  public String getName() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
    this.nameLower = name!=null ? name.toLowerCase() : null;
  }
  
  public String getNameLower() {
    return nameLower;
  }
  
  public void setNameLower(String nameLower) {
    this.nameLower = nameLower;
  }
  
  public ObjectId getAssigneeId() {
    return assigneeId;
  }
  
  public void setAssigneeId(ObjectId assignee) {
    this.assigneeId = assignee;
  }
  
  public ObjectId getAssigneeGroupId() {
    return assigneeGroupId;
  }
  
  public void setAssigneeGroupId(ObjectId assigneeGroupId) {
    this.assigneeGroupId = assigneeGroupId;
  }
  
  public List<ObjectId> getCandidateIds() {
    return candidateIds;
  }

  /**
   * Null and empty lists both count as no candidates. For example, candidateIds = [] with
   * candidateGroupIds = [g] returns true. Assignees are not considered.
   */
  public boolean hasCandidates() {
    boolean hasUserCandidates =  candidateIds != null && !candidateIds.isEmpty();
    boolean hasGroupCandidates = candidateGroupIds != null && !candidateGroupIds.isEmpty();
    return hasUserCandidates || hasGroupCandidates;
  }
  
  public void setCandidateIds(List<ObjectId> candidates) {
    this.candidateIds = candidates;
  }

  public String getActivityInstanceId() {
    return activityInstanceId;
  }

  
  public WorkflowInstanceId getWorkflowInstanceId() {
    return workflowInstanceId;
  }

  public void setWorkflowInstanceId(WorkflowInstanceId workflowInstanceId) {
    this.workflowInstanceId = workflowInstanceId;
  }

  @Override
  public ObjectId getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
  }

  public void setActivityInstanceId(String activityInstanceId) {
    this.activityInstanceId = activityInstanceId;
  }

  public WorkflowId getWorkflowId() {
    return workflowId;
  }

  public void setWorkflowId(WorkflowId workflowId) {
    this.workflowId = workflowId;
  }

  public ObjectId getParentId() {
    return parentId;
  }

  public void setParentId(ObjectId parentId) {
    this.parentId = parentId;
  }
  public Task parentId(ObjectId parentId) {
    this.parentId = parentId;
    return this;
  }

  public List<ObjectId> getSubtaskIds() {
    return this.subtaskIds;
  }

  public void setSubtaskIds(List<ObjectId> subtaskIds) {
    this.subtaskIds = subtaskIds;
  }

  /**
   * Records the link on this task only; the subtask's own parentId is not set here.
   */
  public void addSubtaskId(ObjectId subtaskId) {
    if (this.subtaskIds==null) {
      this.subtaskIds = new ArrayList<>();
    }
    this.subtaskIds.add(subtaskId);
  }
  
  @Override
  public ObjectId getCaseId() {
    return caseId;
  }

  public void setCaseId(ObjectId caseId) {
    this.caseId = caseId;
  }
  
  /**
   * Despite its parameter name, this sets caseId only and leaves parentId unchanged.
   */
  public Task caseId(ObjectId parentId) {
    this.caseId = parentId;
    return this;
  }

  public String getActivityId() {
    return activityId;
  }

  public void setActivityId(String activityId) {
    this.activityId = activityId;
  }

  /**
   * The string is parsed into an ObjectId, so invalid text throws before anything is added to the
   * list.
   */
  public Task candidateGroupId(String id) {
    if (candidateGroupIds==null) {
      candidateGroupIds = new ArrayList<>();
    }
    candidateGroupIds.add(new ObjectId(id));
    return this;
  }

  public List<ObjectId> getCandidateGroupIds() {
    return candidateGroupIds;
  }

  public void setCandidateGroupIds(List<ObjectId> candidateGroupIds) {
    this.candidateGroupIds = candidateGroupIds;
  }

  /** use {@link Task#isCanceledNotNull()} */
  public Boolean isCanceled() {
    return canceled;
  }
  
  /** use this accessor instead of {@link #isCanceled()} to check if a case has been canceled.  */
  public boolean isCanceledNotNull() {
    // Returns false for both null and FALSE.
    return Boolean.TRUE.equals(canceled); 
  }
  
  public void setCanceled(Boolean canceled) {
    this.canceled = canceled;
  }
    
  /** use {@link Task#isCompletedNotNull()} */
  public Boolean isCompleted() {
    return completed;
  }
  
  /** use this accessor instead of {@link #isCompleted()} to check if a task has been completed.  */
  public boolean isCompletedNotNull() {
    return Boolean.TRUE.equals(completed); 
  }
  
  public void setCompleted(Boolean completed) {
    this.completed = completed;
  }
  
  /**
   * True when completed is null or FALSE.
   */
  public boolean isNotCompletedOrNull() {
    return !isCompletedNotNull();
  }

  public ObjectId getCreatorId() {
    return creatorId;
  }

  public void setCreatorId(ObjectId creator) {
    this.creatorId = creator;
  }
  
  public LocalDateTime getCreateTime() {
    return createTime;
  }
  
  public void setCreateTime(LocalDateTime createTime) {
    this.createTime = createTime;
  }

  public String getDescription() {
    return description;
  }
  
  public void setDescription(String description) {
    this.description = description;
  }

  public LocalDateTime getDueDate() {
    return dueDate;
  }

  public void setDueDate(LocalDateTime duedate) {
    this.dueDate = duedate;
  }
  
  public Task dueDate(LocalDateTime dueDate) {
    this.dueDate = dueDate;
    return this;
  }
  
  public boolean hasActivityInstanceMessage() {
    // Returns false when the flag is null.
    return Boolean.TRUE.equals(activityInstanceMessage);
  }

  public void setActivityInstanceMessage(Boolean activityInstanceMessage) {
    this.activityInstanceMessage = activityInstanceMessage;
  }

  public boolean hasForm() {
    // && binds before ||, so this is true when a form instance is set, or when the flag is TRUE
    // and workflowInstanceId is non-null. For example, flag TRUE with workflowInstanceId null and
    // form null gives false.
    return Boolean.TRUE.equals(hasForm) && workflowInstanceId != null || this.form != null;
  }
  
  /** marks that there is an attached form without an explicit form instance being set. */
  public void setForm(Boolean hasForm) {
    // Only sets the flag; the form instance field is left untouched.
    this.hasForm = hasForm;
  }

  public LocalDateTime getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(LocalDateTime lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public String getSourceWorkflowId() {
    return sourceWorkflowId;
  }
  
  public void setSourceWorkflowId(String sourceWorkflowId) {
    this.sourceWorkflowId = sourceWorkflowId;
  }

  /** Creates a property if the given key doesn't exist yet. 
   * Existing keys will be overwritten. */
  @Override
  public Task property(String key, Object value) {
    super.property(key, value);
    return this;
  }

  /** Creates a property if the value is != null and the given key doesn't exist yet. 
   * Existing keys will be overwritten.  If the value is null, no property will be set/removed. */
  @Override
  public Task propertyOpt(String key, Object value) {
    super.propertyOpt(key, value);
    return this;
  }

  @Override
  public AccessControlList getAccess() {
    return access;
  }

  @Override
  public void setAccess(AccessControlList access) {
    this.access = access;
  }

  @Override
  public boolean hasAccess(AccessIdentity accessIdentity, String action) {
    // A task without an access list is open to every identity for every action.
    if(access==null) {
      return true;
    }
    return access.hasPermission(accessIdentity, action);
  }

  @Override
  public boolean hasAccess(Organization organization, User user, String ... actions) {
    if (access==null) {
      return true;
    }
    // Both organization and user are dereferenced here, so neither may be null once an access list
    // is set. The identity list is built from the organization id, the user id and the user's
    // group ids.
    List<AccessIdentity> identities = AccessControlList.createAllIdentities(organization.id, user.id, user.groupIds);
    return access.hasPermission(identities, actions);
  }
  
  @Override
  public boolean hasViewAccess(Organization organization,User user) {
    // Passes both "view" and "implicitView" as the actions to check against the access list.
    return hasAccess(organization, user, "view", "implicitView");
  }

  public String getRoleVariableId() {
    return roleVariableId;
  }
  
  public void setRoleVariableId(String roleVariableId) {
    this.roleVariableId = roleVariableId;
  }

  public FormInstance getFormInstance() {
    return form;
  }

  public void setFormInstance(FormInstance formInstance) {
    this.form = formInstance;
  }
  
  public Task formInstance(FormInstance formInstance) {
    this.form = formInstance;
    return this;
  }

  /**
   * Returns true when the user is the assignee, a candidate user, or a member of a candidate group
   * or of the assignee group. For example, a user whose groupIds contain assigneeGroupId passes
   * even with another user assigned. The creator alone does not qualify.
   */
  public boolean isAssigneeOrCandidate(User user) {
    if (user==null) {
      return false;
    }
    if (user.getId().equals(assigneeId)) {
      return true;
    }
    // The user's own id has to be present in the candidate list itself.
    if (candidateIds != null && candidateIds.contains(user.getId())) {
      return true;
    }

    // Without group ids on the user, both group checks are skipped and only the direct user checks
    // above count.
    if (user.groupIds != null) {
      if (candidateGroupIds != null) {
        for (ObjectId candidateGroupId : candidateGroupIds) {
          if (user.groupIds.contains(candidateGroupId)) {
            return true;
          }
        }
      }
      if (assigneeGroupId != null && user.groupIds.contains(assigneeGroupId)) {
        return true;
      }
    }

    return false;
  }
}
