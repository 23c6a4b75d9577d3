/*
 * Counts how many times each activity definition starts within one workflow instance. When a count
 * goes past the threshold, it cancels and closes the instance's case, sets the instance's end time
 * and records an ExecutionAbortedEvent. It then returns false to its caller,
 * LoopMonitoringListener.
 */
package com.zenretor.product.engine;

import com.zenretor.model.events.ExecutionAbortedEvent;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.EventStore;
import com.zenretor.product.task.Case;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoopMonitor {

  private static final Logger log = LoggerFactory.getLogger(LoopMonitor.class);
  
  Integer threshold = null;
  /**
   * Keyed by the activity definition, not by the activity instance. Every pass through the same
   * activity in a loop therefore adds to one counter.
   */
  Map<ActivityImpl, Integer> counters = new HashMap<>();
  
  public LoopMonitor(Integer threshold) {
    this.threshold = threshold;
  }

  /**
   * Returns true and stores the new count while the count stays at or below the threshold. With
   * threshold 50, starts 1 to 50 return true and the 51st returns false. The cancellation uses the
   * organization from the current request context and the case found on the activity instance.
   */
  public boolean countStart(ActivityInstanceImpl activityInstance) {
    ActivityImpl activity = ((ActivityImpl)activityInstance.activity);
    Integer count = counters.get(activity);
    if (count == null)
      count = 1;
    else
      count++;
    
    log.debug("Activity '"+activity.id+"' was executed "+count+" times.");
    
    if (count>threshold) {
      log.error("The Activity ("+activity.id+") exceeded the execution limit of "+threshold+" times.");
      LocalDateTime now = Time.now();
      Case caze = Case.getCase(activityInstance);
      caze.setCanceled(true);
      caze.setClosed(true);
      caze.setLastUpdated(now);
      ObjectId organizationId = RequestContext.current().getAuthenticatedOrganizationId();
      CaseStore caseStore = activityInstance.dependencies.get(CaseStore.class);
      caseStore.cancelCaseUnchecked(organizationId, caze.getId());
      // The workflow instance gets the same timestamp as the case's last-updated time, so both
      // record one moment.
      activityInstance.workflowInstance.setEnd(now);
      
      ExecutionAbortedEvent event = new ExecutionAbortedEvent(activityInstance, caze);
      EventStore eventStore = activityInstance.dependencies.get(EventStore.class);
      eventStore.insert(event);
      return false;
    } else {
      counters.put(activity, count);
      return true;
    }
  }

}
