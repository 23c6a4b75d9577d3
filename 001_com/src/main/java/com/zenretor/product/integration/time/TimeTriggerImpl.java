/*
 * Schedules the first run of a time trigger when its workflow is published. It looks up the editor
 * workflow the published one came from. If that workflow is enabled, it computes the next due date
 * for the caller's organization and inserts a TimeTriggerJob keyed by organization and editor
 * workflow. Success, failure or disablement is logged on the trigger, and the log is written back
 * to the editor workflow store in every branch.
 */
package com.zenretor.product.integration.time;

import com.zenretor.model.Organization;
import com.zenretor.model.timer.Job;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.product.db.stores.JobStore;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.impl.activity.AbstractTriggerImpl;
import com.zenretor.workflow.impl.workflow.WorkflowImpl;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class TimeTriggerImpl extends AbstractTriggerImpl<TimeTrigger> {
  
  public TimeTriggerImpl() {
    super(TimeTrigger.class);
  }

  @Override
  public void published(WorkflowImpl workflow) {
    TimeTrigger timeTrigger = trigger;
    EditorWorkflowStore editorWorkflowStore = dependencies.get(EditorWorkflowStore.class);
    ObjectId editorWorkflowId = new ObjectId(workflow.getSourceWorkflowId());
    if (editorWorkflowStore.isEnabled(editorWorkflowId)) {
      try {
        Organization organization = RequestContext.current().getAuthenticatedOrganization();
        LocalDateTime nextDueDate = timeTrigger.getNextDueDate(organization);
        JobStore jobStore = dependencies.get(JobStore.class);
        Job timerTriggerJob = jobStore
          .createJob(TimeTriggerJob.class)
          .organizationId(organization.id)
          .editorWorkflowId(editorWorkflowId)
          .dueDate(nextDueDate);
        // The query matches on organization and editor workflow; insertIfMissing uses it to decide
        // whether a job for this pair already exists.
        Query query = new Query()
          .equal("organizationId", organization.id)
          .equal("editorWorkflowId", editorWorkflowId);
        jobStore.insertIfMissing(timerTriggerJob, query);
        timeTrigger.addEventNextTime(nextDueDate);
      }
      catch (Exception e) {
        // Any exception from the due date computation or the store calls becomes a notScheduled
        // event carrying its message instead of propagating.
        timeTrigger.addEventNotScheduled(e.getMessage());
      }
    }else {
      timeTrigger.addEventNotScheduled("Process is disabled");
    }
    editorWorkflowStore.updateTimeTriggerEvents(editorWorkflowId, timeTrigger);
  }
}
