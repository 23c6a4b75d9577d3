/*
 * Process event for an aborted execution. It takes the case explicitly instead of deriving it from
 * the activity instance.
 */
package com.zenretor.model.events;

import com.zenretor.product.task.Case;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

@TypeName("executionAbort")
public class ExecutionAbortedEvent extends ProcessEvent {

  public ExecutionAbortedEvent(){
  }

  public ExecutionAbortedEvent(ActivityInstanceImpl activityInstance, Case caze) {
    // The case may be null, in which case the event has no case id.
    super(activityInstance, caze);
  }

}
