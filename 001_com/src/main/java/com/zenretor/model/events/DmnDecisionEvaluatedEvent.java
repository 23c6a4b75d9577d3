/*
 * Records a DMN decision result as a process event tied to the activity instance that produced it,
 * named after that activity's definition; the no-argument constructor leaves the result and name
 * unset, and the result is read back as a plain Object.
 */
package com.zenretor.model.events;

import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenvolor.dmn.data.DmnObject;

@TypeName("dmnDecisionEvaluated")
public class DmnDecisionEvaluatedEvent extends ProcessEvent {

  private Object dmnResult;


  public DmnDecisionEvaluatedEvent() {}

  /**
   * The dmnResult argument is stored; the setter ignores its argument.
   */
  public DmnDecisionEvaluatedEvent(Object dmnResult, ActivityInstanceImpl activityInstance) {
    super(activityInstance);
    this.dmnResult = dmnResult;
    this.name = activityInstance.getActivity().activity.getName();
  }

  public Object getDmnResult() {
    return dmnResult;
  }

  public DmnDecisionEvaluatedEvent setDmnResult(DmnObject dmnResult) {
    return this;
  }

}
