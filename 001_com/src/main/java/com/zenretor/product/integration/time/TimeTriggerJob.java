/*
 * Runs one scheduled firing of a workflow's time trigger. It loads the organization and the editor
 * workflow using ids inherited from Job, and acts only when the workflow's trigger is a
 * TimeTrigger. If the workflow is enabled, it starts a new case through TimeTriggerCaseStarter and
 * records the case and the execution time on the trigger. It then asks the trigger for its next
 * due date and reschedules the job. In both the enabled and the disabled case, the trigger's event
 * list is written back through EditorWorkflowStore.
 */
package com.zenretor.product.integration.time;

import com.zenretor.model.Organization;
import com.zenretor.model.timer.Job;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.product.engine.EngineDependencies;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.TimeTriggerCaseStarter;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.api.workflow.Trigger;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

@TypeName("timeTrigger")
public class TimeTriggerJob extends Job {

  protected Integer timeIndex;

  public TimeTriggerJob() {
  }

  public Integer getTimeIndex() {
    return timeIndex;
  }
  public void setTimeIndex(Integer timeIndex) {
    this.timeIndex = timeIndex;
  }
  public TimeTriggerJob timeIndex(Integer timeIndex) {
    this.timeIndex = timeIndex;
    return this;
  }
  
  @Override
  public void execute() {
    OrganizationStore organizationStore = dependencies.get(OrganizationStore.class);
    EditorWorkflowStore editorWorkflowStore = dependencies.get(EditorWorkflowStore.class);

    Organization organization = organizationStore.findById(organizationId);
    // A missing organization stops the run with an exception before anything is started or stored.
    if (organization == null) {
      throw new RuntimeException("Organization not found: " + organizationId);
    }

    EditorWorkflow editorWorkflow = editorWorkflowStore.findForView(editorWorkflowId);
    // A deleted workflow (null) or a trigger of another type ends the run silently, with no events
    // stored and no reschedule.
    Trigger trigger = editorWorkflow!=null ? editorWorkflow.getTrigger() : null;
    if (trigger instanceof TimeTrigger) {
      TimeTrigger timeTrigger = (TimeTrigger) trigger;
      if (!editorWorkflow.isDisabledNotNull()) {
        EngineDependencies engineDependencies = dependencies.get(EngineDependencies.class);
        TimeTriggerCaseStarter caseStarter = new TimeTriggerCaseStarter(engineDependencies, organization);
        Case caze = new Case();
        TriggerInstance triggerInstance = new TriggerInstance().sourceWorkflowId(editorWorkflow.getId().getInternal());
        caseStarter.startCase(caze, triggerInstance);
        timeTrigger.addEventCaseCreated(caze.getId(), caze.getName());
        // This must run before getNextDueDate, because the repeat rules compute the next date from
        // the last execution time (weekly adds one day to it, yearly adds the recurrence in
        // years).
        timeTrigger.setLastTimeExecuted(execution.time);
        // A failure while computing the next date is stored as a not-scheduled event with its
        // message instead of propagating, so the started case and its event are still saved below.
        try {
          LocalDateTime nextDueDate = timeTrigger.getNextDueDate(organization);
          // Null means the repeat produced no further date, so the job is not rescheduled.
          if (nextDueDate!=null) {
            rescheduleFor(nextDueDate);
            timeTrigger.addEventNextTime(nextDueDate);
          }else {
            timeTrigger.addEventNotScheduled("Repeat schedule ended");
          }
        }
        catch (Exception e) {
          timeTrigger.addEventNotScheduled(e.getMessage());
        }
      }else {
        timeTrigger.addEventNotScheduled("The process is disabled");
      }
      // The workflow id's internal string is converted to an ObjectId for the store update; this
      // is reached from both the enabled and the disabled branch.
      ObjectId editorWorkflowId = new ObjectId(editorWorkflow.getId().getInternal());
      editorWorkflowStore.updateTimeTriggerEvents(editorWorkflowId, timeTrigger);
    }
  }

}
