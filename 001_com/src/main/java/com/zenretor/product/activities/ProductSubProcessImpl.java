/*
 * Runs a sub-process activity by starting a new case for a sub-workflow and linking it to the
 * calling case. startWorkflowInstance refuses to start when the sub-workflow's source id is
 * already in the caller's call chain. Otherwise it starts the case through SubProcessCaseStarter,
 * registers the caller as locked on the called instance, and records a create event. When the
 * called workflow ends, its outputs are mapped back and the caller is flushed and unlocked. When
 * the called case ends, a completion event is saved and a message resumes the calling activity
 * instance.
 */
package com.zenretor.product.activities;

import com.zenretor.model.Organization;
import com.zenretor.model.events.SubProcessCompleteEvent;
import com.zenretor.model.events.SubProcessCreateEvent;
import com.zenretor.mongo.WorkflowInstanceStore;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.EventStore;
import com.zenretor.product.engine.EngineDependencies;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.SubProcessCaseStarter;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.activities.SubProcess;
import com.zenretor.workflow.api.model.Message;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.impl.WorkflowEngineImpl;
import com.zenretor.workflow.impl.activity.types.SubProcessImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.Collection;

import org.bson.types.ObjectId;

public class ProductSubProcessImpl extends SubProcessImpl {
  
  /**
   * Property key on the calling workflow instance for the source ids of workflows already in the
   * call chain, checked before starting to detect loops.
   */
  public static final String KEY_CALLER_SOURCE_WORKFLOW_IDS = "callerSourceWorkflowIds";
  
  public ProductSubProcessImpl() {
    // The cast goes through the raw Class because ProductSubProcess.class is not statically typed
    // as Class<SubProcess>.
    super((Class<SubProcess>) (Class) ProductSubProcess.class);
  }
  
  @Override
  protected void startWorkflowInstance(ActivityInstanceImpl activityInstance, TriggerInstance message) {
    Organization organization = RequestContext.current().getAuthenticatedOrganization();
    Case callingCase = Case.getCase(activityInstance);
    WorkflowInstanceImpl caller = activityInstance.workflowInstance;

    Collection<String> callerSourceWorkflowIds = (Collection<String>) caller.getProperty(KEY_CALLER_SOURCE_WORKFLOW_IDS);
    // Example: if the caller holds ids A and B and subWorkflowSourceId is B, starting would
    // recurse, so the error is recorded and the activity moves on with no sub-process. A null
    // collection means no chain is recorded, so the start proceeds.
    if (callerSourceWorkflowIds != null && callerSourceWorkflowIds.contains(subWorkflowSourceId)) {
      String error = I18nUtil.i18n("Could not execute sub-process because it would have caused a loop.");
      reportError(activityInstance, error);
      activityInstance.onwards();
      return; 
    }
    
    SubProcessCaseStarter subProcessCaseStarter = new SubProcessCaseStarter(resolve(EngineDependencies.class));
    // This runs before the try block, so exceptions from it are not turned into a reported
    // sub-process error.
    subProcessCaseStarter.preLoadWorkflow(new ObjectId(subWorkflowSourceId));
    try {
      Case calledCase = new Case();
      // The new case is placed in the message's transient data before startCase, so code run
      // during the start can find it under this key.
      message.transientDataOpt(Case.TRANSIENT_KEY_CASE, calledCase);
      subProcessCaseStarter.startCase(calledCase, message, activityInstance);
      WorkflowInstanceImpl calledWorkflowInstance = subProcessCaseStarter.getWorkflowInstance();
      // The caller stays locked with the called instance until calledWorkflowInstanceEnded flushes
      // and unlocks it.
      calledWorkflowInstance.addLockedWorkflowInstance(activityInstance.workflowInstance);
      
      // Track a case create on the calling case.
      if (callingCase != null) {
        SubProcessCreateEvent eventStartSubProcess = new SubProcessCreateEvent(organization.getId(), callingCase.getId(), calledCase.getId());
        resolve(EventStore.class).save(eventStartSubProcess);
      }
    } catch (Exception e) {
      log.debug("Sub-process execution error: " + e.getMessage(), e);
      String error = I18nUtil.i18n("Could not execute sub-process because it failed to start. Check the variable "
              + "mappings and that the correct sub-process version is published. {0}", e.getMessage());
      reportError(activityInstance, error);
      // After a failed start the activity does not wait for a sub-process and continues onwards.
      activityInstance.onwards();
    }
  }
  
  @Override
  public void calledWorkflowInstanceEnded(ActivityInstanceImpl callingActivityInstance, WorkflowInstanceImpl calledWorkflowInstance) {
    // Outputs are copied into the caller before flushAndUnlock persists and releases it.
    mapOutputVariables(callingActivityInstance, calledWorkflowInstance);
    resolve(WorkflowInstanceStore.class).flushAndUnlock(callingActivityInstance.workflowInstance);
  }
  
  /**
   * Called when the case of the sub-workflow is complete.
   */
  public void calledCaseEnded(ActivityInstanceImpl callingActivityInstance, WorkflowInstanceImpl calledWorkflowInstance) {
    WorkflowInstanceImpl callingWorkflowInstance = callingActivityInstance.workflowInstance;
    // The calling case id is taken from the calling workflow instance's internal id.
    ObjectId callingCaseId = new ObjectId(callingWorkflowInstance.id.getInternal());
    ObjectId organizationId = Organization.getOrganizationIdObjectId(callingWorkflowInstance);
    Case cachedCallingCase = RequestContext.cacheGet(Case.class, callingCaseId);
    // A case already cached in this request is reused. Otherwise it is loaded from the store,
    // scoped by organization.
    Case callingCase = (cachedCallingCase != null ? cachedCallingCase : loadCase(callingCaseId, organizationId));
    callingWorkflowInstance.setTransientProperty(Case.TRANSIENT_KEY_CASE, callingCase);
    
    // The completion event is only saved when a calling case was found.
    if ( callingActivityInstance != null
         && callingActivityInstance.getWorkflowInstance() != null
         && callingCase != null ) {
      ObjectId calledCaseId = new ObjectId(calledWorkflowInstance.getId().getInternal());
      SubProcessCompleteEvent eventEndSubProcess = new SubProcessCompleteEvent(organizationId, callingCase.getId(), calledCaseId);
      resolve(EventStore.class).save(eventEndSubProcess);
    }

    // Addressing the calling workflow instance and activity instance lets the engine resume the
    // waiting sub-process activity, with the case passed along as transient data.
    resolve(WorkflowEngineImpl.class).send(new Message()
      .workflowInstanceId(callingWorkflowInstance.getId())
      .activityInstanceId(callingActivityInstance.getId())
      .transientData(Case.TRANSIENT_KEY_CASE, callingCase), callingWorkflowInstance);
  }

  protected Case loadCase(ObjectId callingCaseId, ObjectId organizationId) {
    return resolve(CaseStore.class).find(callingCaseId,organizationId);
  }

  @Override
  protected void reportError(ActivityInstanceImpl activityInstance, String message) {
    Organization organization = RequestContext.current().getAuthenticatedOrganization();
    Case callingCase = Case.getCase(activityInstance);
    // Without a calling case there is nothing to attach the error event to.
    if (callingCase == null) {
      return;
    }
    // A create event with a null called-case id and the error flag set marks a sub-process that
    // did not start. The message is stored as its logs.
    SubProcessCreateEvent subProcessCreateEvent = new SubProcessCreateEvent(organization.getId(), callingCase.getId(), null);
    subProcessCreateEvent.error(true);
    subProcessCreateEvent.logs(message);
    resolve(EventStore.class).save(subProcessCreateEvent);
  }
  
}
