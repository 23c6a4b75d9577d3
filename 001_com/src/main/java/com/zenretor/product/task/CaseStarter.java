package com.zenretor.product.task;

import com.zenretor.db.RequestLogger;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.events.CaseCreateEvent;
import com.zenretor.model.timer.jobs.CaseReminderJob;
import com.zenretor.mongo.WorkflowStore;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.product.db.stores.EventStore;
import com.zenretor.product.db.stores.JobStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.product.types.CaseIdType;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;
import com.zenretor.workflow.api.workflow.Variable;
import com.zenretor.workflow.impl.WorkflowEngineImpl;
import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Creates a new case and if bound to a process, start the process.
 * 
 * @see Case
 */
public abstract class CaseStarter {

  public static final Logger log = LoggerFactory.getLogger(CaseStarter.class);

  protected CaseStore caseStore;
  protected EventStore eventStore;
  protected Dependencies dependencies;
  protected EditorWorkflowStore editorWorkflowStore;
  protected OrganizationStore organizationStore;
  protected WorkflowStore workflowStore;
  protected WorkflowEngineImpl workflowEngine;
  
  protected Organization organization;
  protected User actor;
  protected ExecutableWorkflow workflow;
  protected WorkflowInstanceImpl workflowInstance;
  protected Case caze;
  protected CaseCreateEvent event;

  public static final String KEY_CALLER_SOURCE_WORKFLOW_IDS = "callerSourceWorkflowIds";
  
  private WorkflowInstanceImpl callingWorkflowInstance;
  private ActivityInstanceImpl callingActivityInstance;
  
  public CaseStarter(Dependencies dependencies) {
    this.dependencies = dependencies;
    this.caseStore = dependencies.get(CaseStore.class);
    this.eventStore = dependencies.get(EventStore.class);
    this.editorWorkflowStore = dependencies.get(EditorWorkflowStore.class);
    this.organizationStore = dependencies.get(OrganizationStore.class);
    this.workflowEngine = dependencies.get(WorkflowEngineImpl.class);
    this.workflowStore = workflowEngine.getWorkflowStore();
    this.organization = null;
    this.actor = null;
  }
  
  /**
   * Used when a case is started from inside another workflow; both callers are recorded so the new
   * instance can be linked back and lock its caller.
   */
  public Case startCase(Case newCase, TriggerInstance triggerInstance, ActivityInstanceImpl activityInstance) {
    this.callingActivityInstance = activityInstance;
    this.callingWorkflowInstance = activityInstance.workflowInstance;
    return startCase(newCase, triggerInstance);
  }
 
  /**
   * Order matters: the event and case must exist before the workflow branch, which passes the
   * event and case to the trigger; the event is only inserted after the case is saved, and
   * execution starts last so the process sees a stored case.
   */
  public Case startCase(Case newCase, TriggerInstance triggerInstance) {
    // Create the create-case event (common to both cases)
    event = createCaseEvent(organization, actor);

    // Create the case with the common fields populated (common to both cases)
    caze = initializeGeneralCaseData(newCase, organization, actor, event);

    // Create the case id
    ObjectId caseId = new ObjectId();

    // A non-null trigger means a bound process; the case id then also becomes the workflow
    // instance id, so both share one ObjectId.
    if (triggerInstance != null) {
      caze = handleWorkflowCase(caseId, caze, triggerInstance);
    } else {
      caze = handleAdhocCase(caseId, caze);
    }

    // Workflow cases were already inserted in handleWorkflowCase; this save writes the resolved
    // name and any later changes on top of that.
    caseStore.save(caze);
    RequestContext.cachePut(caze);
    RequestLogger.setCaseId(caze.getId());
    
    // A reminder job is only scheduled when a due date is set; insertIfMissing avoids a second job
    // for the same case.
    if (caze.dueDate != null) {
      CaseReminderJob reminderJob = new CaseReminderJob(dependencies, caze);
      JobStore jobStore = dependencies.get(JobStore.class);
      jobStore.insertIfMissing(reminderJob);
    }

    // Store the event
    eventStore.insert(event
            .caseId(caseId)
            .name(caze.getName()));

    // Start the bound workflow instance (if any)
    if (workflowInstance != null) {
      // Execution starts only after the case and event are stored, so activities that load the
      // case find it.
      workflowEngine.startExecute(workflowInstance);
    }
    
    return caze;
  }

  /**
   * Initializes an case with the stuff which is common for automatic and manual case creation.
   */
  private Case initializeGeneralCaseData(Case caze, Organization creatorOrganization, User creator, CaseCreateEvent event) {
    // A null case is allowed and replaced by an empty one; the organization must not be null or
    // this throws.
    if (caze == null) {
      caze = new Case();
    }
    caze.setOrganizationId(creatorOrganization.id);
    // With no actor (automatic starts) the case has no creator and no participants.
    if (creator != null) {
      caze.setCreatorId(creator.id);
      // Add the creator to the participants list
      caze.participant(creator.getId(), event.strip());
    }
    
    LocalDateTime timeNow = Time.now();
    caze.setCreateTime(timeNow);
    caze.setLastUpdated(timeNow);
    return caze;
  }
  
  /**
   * Creates the event to store at the end.
   */
  private CaseCreateEvent createCaseEvent(Organization creatorOrganization, User creator) {
    // The cast is needed because the fluent setters return the base event type.
    return (CaseCreateEvent) new CaseCreateEvent()
      .id(new ObjectId())
      .organizationId(creatorOrganization.id)
      .userId(creator != null ? creator.id : null)
      .time(Time.now());
  }
  
  /**
   * Method is executed if there is an execution trigger.
   * It prepares the calls to
   * - workflowEngine
   * - updates the attributes of the case (i.e. the bound workflow ID).
   * Also, it links the calling workflow instance and records the caller source workflow ids.
   * 
   * @param caseId DB id of the case.
   */
  private Case handleWorkflowCase(ObjectId caseId, Case caze, TriggerInstance triggerInstance) {
    // Start execution for a bound process instance: 
    // First create the process instance
    triggerInstance.setWorkflowInstanceId(new WorkflowInstanceId(caseId.toString()));
    // Must run before getExecutableWorkflow and startInitialize so both can read the event from
    // the trigger.
    triggerInstance.setEvent(event);
    workflow = getExecutableWorkflow(triggerInstance);
    
    // Lets workflow initialization see the case under construction before it is stored.
    triggerInstance.transientData(Case.TRANSIENT_KEY_CASE, caze);

    // Create the process instance
    workflowInstance = workflowEngine.startInitialize(triggerInstance);
    // Relies on organization being set; a starter built without one fails here.
    Organization.setOrganizationId(workflowInstance, organization.id);
    workflowInstance.setProperty("sourceWorkflowId", workflow.getSourceWorkflowId());

    RequestLogger.setProcessInstanceId(workflowInstance.getId());
    
    if (callingActivityInstance != null) {
      callingActivityInstance.setCalledWorkflowInstanceId(workflowInstance.id);
    }
    
    // The caller keeps a lock while the called instance is initialized; the caller source ids
    // accumulate along a call chain.
    if (callingWorkflowInstance != null) {
      workflowInstance.addLockedWorkflowInstance(callingWorkflowInstance);
      workflowInstance.setProperty(KEY_CALLER_SOURCE_WORKFLOW_IDS, buildCallerWorkflowIds());
    }

    // Initialize the case with values from the workflow
    caze.resolveWorkflowInformation(workflowInstance, editorWorkflowStore, caseId);
    // Inserted before resolving the name template; later code saves the case again.
    caseStore.insert(caze);
    
    // The name template is resolved after the case document has been inserted
    caze.resolveNameTemplate(workflowInstance, editorWorkflowStore);
    
    return caze;
  }

  /**
   * Method executed for ad-hoc cases, i.e. cases with no process.
   */
  private Case handleAdhocCase(ObjectId caseId, Case caze) {
    // Ad-hoc cases have no process, so the generated id is used directly.
    caze.setId(caseId);
    // Some basic cleansing
    if (caze.getName() == null) {
      caze.setName(I18nUtil.i18n("Unnamed case"));
    }
    return caze;
  }
  
  /**
   * 
   * Finds the case ID typed variables, and logs an error if there is more than one.
   * 
   * @return The ID of the variable if there is one or null if not.
   */
  private String getCaseVariableId(ExecutableWorkflow workflow) {
    // Returns an empty list result (null id) when the workflow has no variables.
    List<String> ids = new ArrayList<String>();
    
    if (workflow.getVariables() != null) { 
      ids = workflow.getVariables().stream()
          .filter(v -> v.getType().getClass().equals(CaseIdType.class))
          .map(Variable::getId)
          .collect(Collectors.toList());
    }
    
    switch (ids.size()) {
    case 0:
      return null;
    case 1:
      return ids.get(0);
    // If multiple -> take the first one and log an error
    default:
      // With several case id variables the first in declaration order wins; the error is only
      // logged.
      log.error(I18nUtil.i18n("There were {0} case ID type variables, but there should be only one.", ids.size()));
      return ids.get(0);
    }
  }
  
  /**
   * Derives the executable workflow from the trigger instance.
   * The logic is implemented in the implementers {@link AutomaticCaseStarter} and {@link ManualCaseStarter}.
   * @return The executable workflow.
   */
  protected abstract ExecutableWorkflow getExecutableWorkflow(TriggerInstance triggerInstance);
  
  public Case getCase() {
    return caze;
  }
  
  public CaseCreateEvent getEvent() {
    return event;
  }
  
  public Organization getOrganization() {
    return organization;
  }
  
  public WorkflowInstanceImpl getWorkflowInstance() {
    return workflowInstance;
  }

  private Collection<String> buildCallerWorkflowIds() {
    // Reuses the caller's own set, so the returned collection includes ancestors plus the caller;
    // e.g. caller carrying {A} with source B yields {A, B}.
    Collection<String> callerSourceWorkflowIds = (Collection)callingWorkflowInstance.getProperty(KEY_CALLER_SOURCE_WORKFLOW_IDS);
    if (callerSourceWorkflowIds==null) {
      callerSourceWorkflowIds = new HashSet<>();
    }
    // A caller without a loaded workflow contributes no id of its own but still passes on its
    // inherited ids.
    if (callingWorkflowInstance!=null && callingWorkflowInstance.getWorkflow()!=null) {
      callerSourceWorkflowIds.add(callingWorkflowInstance.getWorkflow().getSourceWorkflowId());
    }
    return callerSourceWorkflowIds;
  }
}
