/*
 * Process event for an evaluated DMN decision in a workflow activity. It stores the activity's
 * name in the event name, and its result is exposed as a plain Object.
 */
package com.zenretor.model.events;

import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenvolor.dmn.data.DmnObject;

@TypeName("dmnDecisionEvaluated")
public class DmnDecisionEvaluatedEvent extends ProcessEvent {

  /**
   * Read by getDmnResult. The constructors shown do not assign it.
   */
  private Object dmnResult;


  /**
   * No-argument constructor, as used for deserialization.
   */
  public DmnDecisionEvaluatedEvent() {}

  public DmnDecisionEvaluatedEvent(Object dmnResult, ActivityInstanceImpl activityInstance) {
    super(activityInstance);
    // Stores the activity's name in the event's name field, not in activityName.
    this.name = activityInstance.getActivity().activity.getName();
  }

  public Object getDmnResult() {
    return dmnResult;
  }

  public DmnDecisionEvaluatedEvent setDmnResult(DmnObject dmnResult) {
    return this;
  }

}
