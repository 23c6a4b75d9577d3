/*
 * Represents a case driven by a workflow instance: its name, dates, priority, participants, task
 * ids, state flags and access list. Workflow code finds the case through a transient property of a
 * workflow instance, which can be reached from an activity or scope instance. At start,
 * resolveWorkflowInformation fills in the ids, case number and access from the workflow, and
 * resolveNameTemplate then derives a name, using that case number for the fallback. The setters,
 * builders, copy constructor and applyPatches keep the derived fields nameLower, hasDueDate and
 * hasPriority in step.
 */
package com.zenretor.product.task;

import com.zenretor.model.Event;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.mongo.MongoHelper;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.acl.AccessControlledObject;
import com.zenretor.product.acl.AccessIdentity;
import com.zenretor.product.common.Identifiable;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.rest.Patchable;
import com.zenretor.util.StringUtil;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.api.workflow.Extensible;
import com.zenretor.workflow.impl.template.TextTemplate;
import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflow.WorkflowImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.ScopeInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class Case extends Extensible implements AccessControlledObject, Patchable<Case>, Identifiable, CaseReference {

  /**
   * This is the key under which the case is stored as a transient property on a workflow instance;
   * it is the fully qualified class name of Case.
   */
  public static final String TRANSIENT_KEY_CASE  = Case.class.getName();
  
  /**
   * These are workflow property keys; of the two, only the compiled one is read here, as a
   * TextTemplate in resolveNameTemplate.
   */
  public static final String CASE_NAME_TEMPLATE = "nameTemplate";
  public static final String CASE_NAME_TEMPLATE_COMPILED = "nameTemplateCompiled";

  public ObjectId id;
  public ObjectId organizationId;
  public String name;
  /**
   * Holds a lower-cased copy of name, kept in step by setName, name, the copy constructor and
   * applyPatches; setNameLower sets it directly with no check.
   */
  public String nameLower;
  public String description;
  public AccessControlList access;
  public Integer caseNumber;
  public ObjectId creatorId;
  public LocalDateTime createTime;
  public LocalDateTime closeTime; // Is null if it has never been closed or reopened.
  public LocalDateTime dueDate;
  /**
   * hasDueDate and hasPriority are true when the matching value is set and null, not false,
   * otherwise; every setter, builder and patch here writes them that way.
   */
  public Boolean hasDueDate;
  public Long priority;
  public Boolean hasPriority;
  public List<Participant> participants;
  public List<ObjectId> taskIds;
  public LocalDateTime lastUpdated;
  public Boolean canceled;
  public Boolean closed;
  public WorkflowInstanceId workflowInstanceId;
  public String sourceWorkflowId;
  public ObjectId workflowId;

  /**
   * Returns null for a null activity instance; otherwise the case comes from the activity's
   * workflow instance.
   */
  public static Case getCase(ActivityInstanceImpl activityInstance) {
    if (activityInstance == null) {
      return null;
    }
    return getCase(activityInstance.workflowInstance);
  }

  public static Case getCase(WorkflowInstanceImpl workflowInstance) {
    if (workflowInstance == null) {
      return null;
    }
    // Returns null when nothing is stored under TRANSIENT_KEY_CASE; the cast throws if some other
    // type was stored there.
    return (Case) workflowInstance.getTransientProperty(TRANSIENT_KEY_CASE);
  }

  /**
   * Dispatches on the runtime type; a null scope or any other subtype yields null.
   */
  public static Case getCase(ScopeInstanceImpl scopeInstance) {
    if (scopeInstance != null) {
      if (scopeInstance instanceof WorkflowInstanceImpl) {
        return getCase((WorkflowInstanceImpl)scopeInstance);
      } else if (scopeInstance instanceof ActivityInstanceImpl) {
        return getCase((ActivityInstanceImpl)scopeInstance);
      }
    }
    return null;
  }

  @Override
  public void applyPatches(Patch patch) {
    // nameLower is written only when the patch reports a name update, so a patch without a name
    // leaves both fields untouched.
    patch.string(name, "name");
    if (patch.hasFieldUpdate("name")) {
      patch.stringUnchecked(name != null ? name.toLowerCase() : null, "nameLower");
    }
    patch.string(description, "description");
    patch.date(dueDate, "dueDate");
    if (patch.hasFieldUpdate("dueDate")) {
      // When an update clears dueDate, hasDueDate becomes null, not false; the priority pair below
      // follows the same rule.
      patch.booleanFieldUnchecked(dueDate != null ? true : null, "hasDueDate");
    }
    patch.number(priority, "priority");
    if (patch.hasFieldUpdate("priority")) {
      patch.booleanFieldUnchecked(priority != null ? true : null, "hasPriority");
    }
    patch.dateUnchecked(Time.now(), "lastUpdated"); // This will update on any patch, even if it's just the task list.
  }
  
  public void resolveWorkflowInformation(WorkflowInstanceImpl workflowInstance, 
          EditorWorkflowStore editorWorkflowStore, ObjectId caseId) {
    WorkflowInstanceId instanceId = workflowInstance.getId();
    this.setId(caseId);
    this.setWorkflowInstanceId(instanceId);
    WorkflowImpl workflow = workflowInstance.getWorkflow();
    this.setWorkflowId(workflow.getId());
    this.setSourceWorkflowId(workflow.getSourceWorkflowId());
    // The case number must be set before resolveNameTemplate runs, because its fallback name uses
    // it.
    this.caseNumber = editorWorkflowStore.getCaseNumber(workflow.sourceWorkflowId);
    // When the workflow has an access list, its casesView identities become the case's view
    // identities and its casesEdit identities become edit; without a list, the case's access is
    // left as it was.
    AccessControlList workflowAcl = AccessControlList.getAccess(workflow.getWorkflow());
    if (workflowAcl != null) {
      AccessControlList.setAccessIdentities(this, "view", workflowAcl.getIdentities("casesView"));
      AccessControlList.setAccessIdentities(this, "edit", workflowAcl.getIdentities("casesEdit"));
    }
  }
  
  public void resolveNameTemplate(WorkflowInstanceImpl workflowInstance, EditorWorkflowStore editorWorkflowStore) {
    // Only a case without a name gets one; an existing name is kept even if it is empty.
    if (this.getName() == null) {
      WorkflowImpl workflow = workflowInstance.getWorkflow();
      TextTemplate nameTemplate = (TextTemplate) workflow.getProperty(CASE_NAME_TEMPLATE_COMPILED);
      String caseName = null;
      if (nameTemplate != null) {
        caseName = nameTemplate.resolve(workflowInstance);
      }
      // A missing template, or one that resolves to null, empty or whitespace text, falls back to
      // the store's next case name for this source workflow and case number.
      if (StringUtil.isNullOrWhitespace(caseName)) {
        caseName = editorWorkflowStore.getNextCaseName(workflow.sourceWorkflowId, this.caseNumber); 
      }
      this.setName(caseName);
    }
  }
  
  public Case() {  
  }
  
  /**
   * The copy constructor shares access, participants and taskIds with the source by reference, so
   * changes to those lists show in both cases; nameLower, hasDueDate and hasPriority are
   * recomputed from the source values.
   */
  public Case(Case aCase) {
    this.id = aCase.id;
    this.organizationId = aCase.organizationId;
    this.name = aCase.name;
    this.nameLower = aCase.name != null ? aCase.name.toLowerCase() : null;
    this.description = aCase.description;
    this.access = aCase.access;
    this.caseNumber = aCase.caseNumber;
    this.creatorId = aCase.creatorId;
    this.createTime = aCase.createTime;
    this.closeTime = aCase.closeTime;
    this.participants = aCase.participants;
    this.taskIds = aCase.taskIds;
    this.dueDate = aCase.dueDate;
    this.hasDueDate = aCase.dueDate != null ? true : null;
    this.priority = aCase.priority;
    this.hasPriority = aCase.priority != null ? true : null;
    this.lastUpdated = aCase.lastUpdated;
    this.canceled = aCase.canceled;
    this.closed = aCase.closed;
    this.workflowInstanceId = aCase.workflowInstanceId;
    this.sourceWorkflowId = aCase.sourceWorkflowId;
    this.workflowId = aCase.workflowId;
  }

  public boolean hasParticipant(ObjectId participantId) {
    // Ids are compared by their string form; returns true if any participant matches, and false
    // when either the list or the id is null.
    return participants != null && participantId != null 
                && participants.stream().filter(x -> x.getId().toString().equals(participantId.toString())).count() >= 1;
  }

  /**
   * Records an event for a participant and adds the participant if needed; a null id returns the
   * case unchanged.
   */
  public Case participant(ObjectId participantId, Event event) {
    if (participantId == null) {
      return this;
    }
    // For a new list, the participant is added without an event, so the hasParticipant branch
    // below then attaches the unstripped event to it.
    if (participants == null) {
      participants = new ArrayList<>();
      participants.add(new Participant().id(participantId));
    }

    if (hasParticipant(participantId)) {
      final Participant p = participants.stream()
          .filter(x -> x.getId().toString().equals(participantId.toString())).findFirst().get();

      if (p != null) {
        p.event(event);
      }
    } else {
      // A participant added to an existing list gets the event's stripped form instead.
      participants.add(new Participant().id(participantId).event(event.strip()));
    }
    return this;
  }

  public Case name(String name) {
    this.name = name;
    this.nameLower = name != null ? name.toLowerCase() : null;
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

  /**
   * Parses the string as an ObjectId; text that is not a valid ObjectId makes the constructor
   * throw IllegalArgumentException.
   */
  public Case id(String id) {
    id(new ObjectId(id));
    return this;
  }

  public Case id(ObjectId id) {
    this.id = id;
    return this;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
    this.nameLower = name != null ? name.toLowerCase() : null;
  }

  public String getNameLower() {
    return nameLower;
  }

  public void setNameLower(String nameLower) {
    this.nameLower = nameLower;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Case description(String description) {
    this.description = description;
    return this;
  }

  public WorkflowInstanceId getWorkflowInstanceId() {
    return workflowInstanceId;
  }

  public void setWorkflowInstanceId(WorkflowInstanceId workflowInstanceId) {
    this.workflowInstanceId = workflowInstanceId;
  }

  public ObjectId getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
  }

  public Case organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }

  public ObjectId getWorkflowId() {
    return workflowId;
  }

  public void setWorkflowId(ObjectId workflowId) {
    this.workflowId = workflowId;
  }

  /**
   * Converts the workflow engine's id with MongoHelper.toObjectId.
   */
  public void setWorkflowId(WorkflowId workflowId) {
    this.workflowId = MongoHelper.toObjectId(workflowId);
  }

  public List<ObjectId> getTaskIds() {
    return taskIds;
  }

  public void setTaskIds(List<ObjectId> taskIds) {
    this.taskIds = taskIds;
  }

  /**
   * Creates the list on first use; duplicate and null ids are appended as given.
   */
  public void addTaskId(ObjectId taskId) {
    if (taskIds == null) {
      taskIds = new ArrayList<>();
    }
    taskIds.add(taskId);
  }

  public Boolean isCanceled() {
    return canceled;
  }

  public void setCanceled(Boolean canceled) {
    this.canceled = canceled;
  }

  public Case canceled(Boolean canceled) {
    this.canceled = canceled;
    return this;
  }
  
  public Boolean isClosed() {
    return closed;
  }
  
  /**
   * Null-safe check that is true only when closed is Boolean.TRUE.
   */
  public boolean isClosedNotNull() {
    return Boolean.TRUE.equals(closed);
  }

  /**
   * Stamps closeTime with the current time on every call, whether the value closes or reopens the
   * case; the closed builder below leaves closeTime unchanged.
   */
  public void setClosed(Boolean closed) {
    this.closed = closed;
    this.closeTime = Time.now();
  }

  public Case closed(Boolean closed) {
    this.closed = closed;
    return this;
  }

  public ObjectId getCreatorId() {
    return creatorId;
  }

  public void setCreatorId(ObjectId creatorId) {
    this.creatorId = creatorId;
  }

  public Case creatorId(ObjectId creatorId) {
    this.creatorId = creatorId;
    return this;
  }

  public LocalDateTime getCreateTime() {
    return createTime;
  }

  public void setCreateTime(LocalDateTime createDate) {
    this.createTime = createDate;
  }

  public Case createTime(LocalDateTime createDate) {
    this.createTime = createDate;
    return this;
  }

  public LocalDateTime getCloseTime() {
    return closeTime;
  }

  public void setCloseTime(LocalDateTime closeTime) {
    this.closeTime = closeTime;
  }
  
  public Case closeTime(LocalDateTime closeTime) {
    this.closeTime = closeTime;
    return this;
  }

  public LocalDateTime getDueDate() {
    return dueDate;
  }

  public void setDueDate(LocalDateTime dueDate) {
    this.dueDate = dueDate;
    this.hasDueDate = dueDate != null ? true : null;
  }

  public Case dueDate(LocalDateTime dueDate) {
    this.dueDate = dueDate;
    this.hasDueDate = dueDate != null ? true : null;
    return this;
  }
  
  public Boolean isHasDueDate() {
    return hasDueDate;
  }

  public void setHasDueDate(Boolean hasDueDate) {
    this.hasDueDate = hasDueDate;
  }

  public Long getPriority() {
    return priority;
  }

  public void setPriority(Long priority) {
    this.priority = priority;
    this.hasPriority = priority != null ? true : null;
  }

  public Case priority(Long priority) {
    this.priority = priority;
    this.hasPriority = priority != null ? true : null;
    return this;
  }
  
  public Boolean isHasPriority() {
    return hasPriority;
  }

  public void setHasPriority(Boolean hasPriority) {
    this.hasPriority = hasPriority;
  }

  public LocalDateTime getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(LocalDateTime lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public List<Participant> getParticipants() {
    return participants;
  }

  public void setParticipants(List<Participant> participantIds) {
    this.participants = participantIds;
  }

  public String getSourceWorkflowId() {
    return sourceWorkflowId;
  }

  public void setSourceWorkflowId(String sourceWorkflowId) {
    this.sourceWorkflowId = sourceWorkflowId;
  }

  /**
   * These overrides narrow the return type to Case so that calls can be chained.
   */
  @Override
  public Case property(String key, Object value) {
    super.property(key, value);
    return this;
  }
  
  @Override
  public Case propertyOpt(String key, Object value) {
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
  
  /**
   * A case without an access list grants every identity every action.
   */
  @Override
  public boolean hasAccess(AccessIdentity identity, String action) {
    if (access==null) {
      return true;
    }
    return access.hasPermission(identity, action);
  }
  
  @Override
  public boolean hasAccess(Organization organization, User user, String... actions) {
    if (access==null) {
      return true;
    }
    // Builds the identities for the organization, the user and the user's groups, then checks them
    // against the requested actions; as in the other overload, no list means access.
    List<AccessIdentity> identities = AccessControlList.createAllIdentities(organization.id, user.id, user.groupIds);
    return access.hasPermission(identities, actions);
  }

  @Override
  public boolean hasViewAccess(Organization organization, User user) {
    // View access also counts the implicitView action alongside view.
    return hasAccess(organization, user, "view", "implicitView");
  }
}
