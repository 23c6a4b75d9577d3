/*
 * Per-organization job whose run looks up its organization and logs the organization's id and
 * name. schedule creates the job for an organization, makes it due ten seconds from now and hands
 * it to insertIfMissingForOrganization in the job store.
 */
package com.zenretor.model.timer.jobs;

import com.zenretor.model.Organization;
import com.zenretor.model.timer.Job;
import com.zenretor.product.db.stores.JobStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.json.TypeName;

import org.bson.types.ObjectId;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TypeName("ldapSync")
public class LdapSyncJob extends Job {
  private static final Logger log = LoggerFactory.getLogger(LdapSyncJob.class);

  public static final int DEFAULT_SYNC_HOURS = 1;

  public static void schedule(Dependencies dependencies, ObjectId organizationId) {
    JobStore jobStore = dependencies.get(JobStore.class);
    Job synchroniseLdap = jobStore.createJob(LdapSyncJob.class).organizationId(organizationId);
    synchroniseLdap.rescheduleFromNow(Seconds.seconds(10));
    jobStore.insertIfMissingForOrganization(synchroniseLdap);
  }

  @Override
  public void execute() {
    OrganizationStore organizationStore = dependencies.get(OrganizationStore.class);
    // The organization must exist, since its fields are read without a null check.
    Organization organization = organizationStore.findById(organizationId);
    log.info(String.format("organization %s ‘%s’", organization.id, organization.name));
  }

}
