/*
 * Scheduled job that wakes a waiting intermediate timer. It is created when the timer executes and
 * captures the ids of the organization, editor workflow, workflow, workflow instance, activity
 * instance and case. When run, it reloads the case and sends a message addressed to that workflow
 * instance and activity instance. dependencies must be set before execute, since both stores are
 * looked up through it.
 */
package com.zenretor.product.integration.time;

import com.zenretor.model.timer.Job;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.task.Case;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.WorkflowEngine;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.model.Message;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

@TypeName("intermediateTimerExecution")
public class IntermediateTimerExecutionJob extends Job {
  public IntermediateTimerExecutionJob() {
  }
  
  public IntermediateTimerExecutionJob(Dependencies dependencies, ActivityInstanceImpl activityInstance, LocalDateTime dueDate) {
    this.dependencies = dependencies;
    this.dueDate = dueDate;
    
    // The organization comes from the current request context at scheduling time, not from the
    // activity instance.
    this.organizationId = RequestContext.current().getAuthenticatedOrganizationId();
    this.editorWorkflowId = new ObjectId(activityInstance.workflow.getSourceWorkflowId());
    this.workflowId = new ObjectId(activityInstance.workflow.getId().getInternal());
    // the workflowInstanceId is present as WorkflowInstanceId.internal
    this.workflowInstanceId = new ObjectId(activityInstance.getWorkflowInstance().getId().getInternal());
    this.activityInstanceId = activityInstance.getId();
    
    // Only the case id is kept; execute loads the case again.
    this.caseId = Case.getCase(activityInstance).getId();
  }
  
  @Override
  public void execute() {
    CaseStore caseStore = dependencies.get(CaseStore.class);
    // The case is reloaded by id and organization so the message carries its state at run time as
    // transient data.
    Case caze = caseStore.find(caseId, organizationId);
    
    WorkflowEngine workflowEngine = dependencies.get(WorkflowEngine.class);
    // The workflow instance id is turned back from the stored ObjectId into its string form for
    // the engine.
    workflowEngine.send(new Message()
        .workflowInstanceId(new WorkflowInstanceId(workflowInstanceId.toString()))
        .activityInstanceId(activityInstanceId)
        .transientData(Case.TRANSIENT_KEY_CASE, caze));
  }
  
}
