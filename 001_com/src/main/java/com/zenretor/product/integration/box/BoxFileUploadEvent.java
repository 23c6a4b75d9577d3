/*
 * Process event with type name boxFileUpload, built from an activity instance or with no
 * arguments.
 */
package com.zenretor.product.integration.box;

import com.zenretor.model.events.ProcessEvent;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

@TypeName("boxFileUpload")
public class BoxFileUploadEvent extends ProcessEvent {

  public BoxFileUploadEvent() {
  }

  public BoxFileUploadEvent(ActivityInstanceImpl activityInstance) {
    super(activityInstance);
  }
}
