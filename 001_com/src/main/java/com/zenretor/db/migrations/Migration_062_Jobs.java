/*
 * Converts every document in the jobs collection to a newer layout: the stored Java class name
 * becomes a short type key, the activity instance reference becomes a string id, and abbreviated
 * keys get full names. convertJobs reads all jobs and saves each one after convertJob has changed
 * it in memory. A reminderRepeat whose className is not the after-relative-time class stops the
 * run with an exception, and jobs saved before it stay converted.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import java.util.HashMap;

import org.bson.types.ObjectId;

/**
 * Migrates abbreviated keys to full field names.
 */
@MigrationDescriptor(version=62)
public class Migration_062_Jobs extends DefaultMigration {

  private static final Boolean DEBUG = false;

  /**
   * Maps stored class names to type keys; a class name not listed here, or a missing one, gives a
   * type of null.
   */
  public static HashMap<String, String> TYPE_MAPPING = new HashMap<String, String>();
  static {
    TYPE_MAPPING.put("com.zenretor.model.timer.ActivityInstanceRetryJob", "activityInstanceRetry");
    TYPE_MAPPING.put("com.zenretor.model.timer.jobs.BatchNotificationsJob", "batchNotifications");
    TYPE_MAPPING.put("com.zenretor.model.timer.jobs.CaseReminderJob", "caseReminder");
    TYPE_MAPPING.put("com.zenretor.model.timer.jobs.DeleteExpiredWorkflowInstanceLocks", "deleteExpiredWorkflowInstanceLocks");
    TYPE_MAPPING.put("com.zenretor.model.timer.jobs.DeleteOldJobsJob", "deleteOldJobs");
    TYPE_MAPPING.put("com.zenretor.model.timer.jobs.EmailDebounceJob", "emailDebounce");
    TYPE_MAPPING.put("com.zenretor.model.timer.jobs.HttpRequestJob", "httpRequest");
    TYPE_MAPPING.put("com.zenretor.model.timer.jobs.LdapSyncJob", "ldapSync");
    TYPE_MAPPING.put("com.zenretor.model.timer.jobs.LicenseExpirationReminderJob", "licenseExpirationReminder");
    TYPE_MAPPING.put("com.zenretor.model.timer.jobs.LogArchiveJob", "logArchive");
    TYPE_MAPPING.put("com.zenretor.model.timer.jobs.ZenvolorChangeStateRequestJob", "zenvolorChangeStateRequest");
    TYPE_MAPPING.put("com.zenretor.model.timer.jobs.UserTaskEscalateJob", "userTaskEscalate");
    TYPE_MAPPING.put("com.zenretor.model.timer.jobs.UserTaskReminderJob", "userTaskReminder");

    TYPE_MAPPING.put("com.zenretor.product.integration.time.IntermediateTimerExecutionJob", "intermediateTimerExecution");
    TYPE_MAPPING.put("com.zenretor.product.integration.time.TimeTriggerJob", "timeTrigger");
  }
  
  @Override
  public void execute(DB db) throws Exception {
    DBCollection jobs = db.getCollection("jobs");
    convertJobs(jobs);
  }

  private void convertJobs(DBCollection jobsCollection) {
    DBCursor jobs = jobsCollection.find();
    while (jobs.hasNext()) {
      BasicDBObject job = (BasicDBObject) jobs.next();
      convertJob(job);
      save(jobsCollection, job, DEBUG);
    }
  }

  protected void convertJob(BasicDBObject job) {
    // className is removed before the lookup, so it is gone from every job after this call.
    String className = (String) job.remove("className");
    String type = TYPE_MAPPING.get(className);
    // type is written even when the lookup misses, so every converted job has the key, possibly
    // set to null.
    job.put("type", type);
    Object activityInstance = job.remove("ai");
    // An ObjectId becomes its hex string form; any other value, or null when ai is absent, is
    // stored unchanged under activityInstanceId.
    if (activityInstance instanceof ObjectId) {
      activityInstance = activityInstance.toString();
    }
    job.put("activityInstanceId", activityInstance);
    renameField(job, "d", "done");
    renameField(job, "dd", "dueDate");
    // field name 'execs' not 'ex'
    renameField(job, "execs", "executions");
    renameField(job, "l", "lock");
    renameField(job, "oz", "organizationId");
    renameField(job, "pr", "editorWorkflowId");
    renameField(job, "pd", "workflowId");
    renameField(job, "pi", "workflowInstanceId");
    renameField(job, "t", "taskId");

    // --- TimeTriggerJob fields ---
    renameField(job, "cs", "caseId");
    renameField(job, "prcnm", "processName");
    
    // --- CaseReminderJob fields ---
    // rmdrpt serialized object
    renameField(job, "rmdrpt", "reminderRepeat");
    renameField(job, "rpts", "repetitions");

    // This read must come after the rmdrpt rename above, because the object is only found under
    // its new name; jobs converted by Migration_059 carry the after-relative-time class name and
    // get type after.
    BasicDBObject reminderRepeat = (BasicDBObject) job.get("reminderRepeat");
    if (reminderRepeat != null) {
      String reminderRepeatClassName = (String) reminderRepeat.remove("className");
      if ("com.zenretor.workflow.api.model.AfterRelativeTime".equals(reminderRepeatClassName)) {
        reminderRepeat.put("type", "after");
      } else {
        // A null class name also lands here, so a reminderRepeat without className aborts the
        // migration.
        throw new RuntimeException("buzzz: "+reminderRepeatClassName);
      }
    }
  }
}
