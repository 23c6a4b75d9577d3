/*
 * Daily job that asks the job store to delete old jobs and then reschedules itself one day from
 * now.
 */
package com.zenretor.model.timer.jobs;

import com.zenretor.model.timer.Job;
import com.zenretor.product.db.stores.JobStore;
import com.zenretor.workflow.api.json.TypeName;

import org.joda.time.Days;

@TypeName("deleteOldJobs")
public class DeleteOldJobsJob extends Job {

  @Override
  public void execute() {
    JobStore jobStore = dependencies.get(JobStore.class);
    jobStore.deleteOldJobs();
    rescheduleFromNow(Days.days(1));
  }

}
