/*
 * Periodic job that reports and releases workflow instance locks held too long. Locks older than
 * five minutes are only logged as warnings, while locks older than one hour are released through
 * the store. A lock aged between the two is therefore reported but stays locked. After both passes
 * the job reschedules itself six hours later.
 */
package com.zenretor.model.timer.jobs;

import com.zenretor.model.timer.Job;
import com.zenretor.mongo.WorkflowInstanceStore;
import com.zenretor.workflow.api.json.JsonIgnore;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.query.WorkflowInstanceQuery;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.List;

import org.joda.time.Hours;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TypeName("deleteExpiredWorkflowInstanceLocks")
public class DeleteExpiredWorkflowInstanceLocks extends Job {
  public static final Logger log = LoggerFactory.getLogger(DeleteExpiredWorkflowInstanceLocks.class);

  /**
   * Not serialized with the job. execute must set it before either helper runs, since both read
   * it.
   */
  @JsonIgnore
  private WorkflowInstanceStore store;

  @Override
  public void execute() {
    store = dependencies.get(WorkflowInstanceStore.class);

    logExpiredWorkflowInstanceLocks();
    removeExpiredWorkflowInstanceLocks();

    rescheduleFromNow(Hours.hours(6));
  }

  private void logExpiredWorkflowInstanceLocks(){
    // Both cutoffs use LocalDateTime without a zone, so they are measured in the JVM's default
    // time zone.
    LocalDateTime fiveMinutesAgo = new LocalDateTime().minusMinutes(5);
    WorkflowInstanceQuery query = new WorkflowInstanceQuery().lockedBefore(fiveMinutesAgo);
    List<WorkflowInstanceImpl> lockedWorkflowInstances = store.findWorkflowInstances(query);
    log.debug(lockedWorkflowInstances.size() + " expired workflow instance locks found.");
    if (!lockedWorkflowInstances.isEmpty()) {
      for (WorkflowInstanceImpl workflowInstance : lockedWorkflowInstances) {
        log.warn("Expired lock for process instance "+workflowInstance.getId());
      }
    }
  }

  private void removeExpiredWorkflowInstanceLocks() {
    LocalDateTime oneHourAgo = new LocalDateTime().minusHours(1);
    WorkflowInstanceQuery query = new WorkflowInstanceQuery().lockedBefore(oneHourAgo);
    List<WorkflowInstanceImpl> lockedWorkflowInstances = store.findWorkflowInstances(query);

    for (WorkflowInstanceImpl lockedWorkflowInstance : lockedWorkflowInstances) {
      store.unlockWorkflowInstance(lockedWorkflowInstance);
    }
  }
}
