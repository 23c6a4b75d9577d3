/*
 * Collects print jobs for a cloud-print workflow step. The list is created with the object, so
 * addPrintJob can append at once; callers can also reach the public list directly.
 */
package com.zenretor.product.integration.google.events;

import com.zenretor.model.PrintJob;
import com.zenretor.model.events.ProcessEvent;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import java.util.ArrayList;
import java.util.List;

@TypeName("googleCloudPrint")
public class GoogleCloudPrintEvent extends ProcessEvent {

  /**
   * Starts as an empty list rather than null, so addPrintJob needs no null check.
   */
  public List<PrintJob> printJobs = new ArrayList<>();

  public GoogleCloudPrintEvent() {
  }

  public GoogleCloudPrintEvent(ActivityInstanceImpl activityInstance) {
    super(activityInstance);
  }
  
  public void addPrintJob(PrintJob printJob) {
    printJobs.add(printJob);
  }
}
