/*
 * Job stored under the type name activityInstanceRetry; executing it does no work in this class.
 */
package com.zenretor.model.timer.jobs;

import com.zenretor.model.timer.Job;
import com.zenretor.workflow.api.json.TypeName;

@TypeName("activityInstanceRetry")
public class ActivityInstanceRetryJob extends Job
{
  @Override
  public void execute() {
    //Not handled here
  }
}
