/*
 * Process event for a DMN decision that could not be evaluated. It carries only the activity
 * context and the activity's name.
 */
package com.zenretor.model.events;

import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

@TypeName("dmnDecisionNotEvaluable")
public class DmnDecisionNotEvaluableEvent extends ProcessEvent {

  public DmnDecisionNotEvaluableEvent(){}

  public DmnDecisionNotEvaluableEvent(ActivityInstanceImpl activityInstance) {
    super(activityInstance);
    // Takes the name from the activity definition reached through the activity instance.
    this.name = activityInstance.getActivity().activity.getName();
  }
}
