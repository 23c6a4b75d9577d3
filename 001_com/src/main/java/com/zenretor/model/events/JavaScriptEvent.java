/*
 * Process event for a script activity. It records the activity's name in the activityName field.
 */
package com.zenretor.model.events;

import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

@TypeName("js")
public class JavaScriptEvent extends ProcessEvent {

  public JavaScriptEvent() { }

  public JavaScriptEvent(ActivityInstanceImpl activityInstance) {
    super(activityInstance);
    // Uses activityName, whereas the DMN events store the name in the event's name field.
    this.activityName(activityInstance.activity.activity.getName());
  }

}
