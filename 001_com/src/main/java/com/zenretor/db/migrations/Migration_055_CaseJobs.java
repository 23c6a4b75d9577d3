/*
 * Fills in the missing "cs" value on reminder and escalate jobs from the "caseId" of the task they
 * point to. One query selects the jobs that lack "cs", and findCaseId looks up each task by the
 * _id stored in the job's "t" key. A job is saved only when a case id was found.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.product.db.Fields;
import com.zenretor.product.db.Query;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import java.util.Arrays;

import org.bson.types.ObjectId;

/** For all UserTaskReminderJobs and UserTaskEscalateJobs without a case id, find the task and retrieve the case id. */
@MigrationDescriptor(version=55)
public class Migration_055_CaseJobs extends DefaultMigration {
  
  private static final boolean DEBUG = false;

  @Override
  public void execute(DB db) throws Exception {
    DBCollection tasks = db.getCollection("tasks");
    DBCollection jobs = db.getCollection("jobs");
    
    // The doesNotExist condition makes a second run touch only jobs that still lack "cs", such as
    // those whose task has no "caseId".
    Query query = new Query()
      .in("className", Arrays.asList(
          "com.zenretor.model.timer.jobs.UserTaskReminderJob",
          "com.zenretor.model.timer.jobs.UserTaskEscalateJob"
          ))
      .doesNotExist("cs");
      
    // iterate over all matching reminder and escalate jobs
    DBCursor cursor = jobs.find(query.get());
    while (cursor.hasNext()) {
      BasicDBObject job = (BasicDBObject) cursor.next();
      // Jobs without "t" are skipped. For example, a job with t set to X, whose task X has caseId
      // C, is saved with cs set to C.
      if (job.containsField("t")) {
        ObjectId caseId = findCaseId(tasks, job.getObjectId("t"));
        if (caseId!=null) {
          job.put("cs", caseId);
          save(jobs, job, DEBUG);
        }
      }
    }
  }

  private static final String JOB_TASK_ID = "t";
  private static final String JOB_CASE_ID = "cs";
  private static final String TASK_CASE_ID = "caseId";
  /**
   * The projection makes findOne return only the "caseId" field of the task, together with the _id
   * that MongoDB includes by default.
   */
  private static BasicDBObject TASK_FIELDS = new Fields().include(TASK_CASE_ID).get();

  /**
   * Returns null when no task has the id or when the task has no "caseId". In that case the caller
   * leaves the job unchanged.
   */
  private ObjectId findCaseId(DBCollection tasks, ObjectId taskId) {
    BasicDBObject task = (BasicDBObject) tasks.findOne(new Query()._id(taskId).get(), TASK_FIELDS);
    if (task!=null && task.containsField(TASK_CASE_ID)) {
      return task.getObjectId(TASK_CASE_ID);
    }
    return null;
  }
}
