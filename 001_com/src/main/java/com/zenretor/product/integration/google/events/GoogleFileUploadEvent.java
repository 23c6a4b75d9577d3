/*
 * Marks a file-upload workflow step as a ProcessEvent under the type name googleFileUpload; it has
 * no fields of its own.
 */
package com.zenretor.product.integration.google.events;

import com.zenretor.model.events.ProcessEvent;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

@TypeName("googleFileUpload")
public class GoogleFileUploadEvent extends ProcessEvent {

  public GoogleFileUploadEvent() {

  }

  public GoogleFileUploadEvent(ActivityInstanceImpl activityInstance) {
    super(activityInstance);
  }

}
