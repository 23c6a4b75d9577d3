/*
 * Converts the single escalation target in user tasks into a one-element list under
 * "escalateToIds". updateWorkflows makes this change for activities in both workflow collections.
 * updateJobs makes it for the "escto" key of escalate jobs. execute calls updateWorkflows on
 * "editorWorkflows", then on "workflows", then calls updateJobs on "jobs". Each method walks its
 * cursor, rewrites the documents in memory and saves a document only when it changed.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.BasicDBList;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

/** Change single escalation property to a list for user tasks.
 * This is either in workflows (editorWorkflows and workflows) or on the escalate job. */
@MigrationDescriptor(version=56)
public class Migration_056_Escalation extends DefaultMigration {

  private static final Boolean DEBUG = false;

  private static final String ESCALATE_TO_IDS = "escalateToIds";
  private static final String JOB_ESCALATE_TO = "escto";
  private static final String ESCALATE_TO_ID = "escalateToId";

  @Override
  public void execute(DB db) throws Exception {
    DBCollection editorWorkflows = db.getCollection("editorWorkflows");
    DBCollection workflows = db.getCollection("workflows");
    DBCollection jobs = db.getCollection("jobs");

    updateWorkflows(editorWorkflows);
    updateWorkflows(workflows);

    updateJobs(jobs);
  }

  /**
   * The query uses $elemMatch so that a workflow matches only when a single activity is a user
   * task and also has "escalateToId". A workflow whose user task and "escalateToId" sit on
   * different activities is not selected.
   */
  private void updateWorkflows(DBCollection collection) {
    // get every workflow with a user task that has an 'escalateToId' property
    DBCursor cursor = collection.find(BasicQueryUtil.q("activities", BasicQueryUtil.q("$elemMatch",
        BasicQueryUtil.exists(ESCALATE_TO_ID, true).append("type", "userTask"))));

    while (cursor.hasNext()) {
      DBObject workflow = cursor.next();
      boolean hasChanged = false;
      // The list check comes before the cast. Activities of other types, or user tasks without the
      // key, are left untouched.
      if (BasicQueryUtil.hasListField(workflow, "activities")) {
        BasicDBList activities = (BasicDBList) workflow.get("activities");
        for (Object obj : activities) {
          DBObject act = (DBObject) obj;
          if (act.containsField("type") && "userTask".equals(act.get("type"))) {
            // For example, an activity with type userTask and escalateToId U becomes an activity
            // with type userTask and escalateToIds [U]. Any existing "escalateToIds" is replaced
            // by the put below.
            if (act.containsField(ESCALATE_TO_ID)) {
              Object esc = act.get(ESCALATE_TO_ID);
              // A null value is not wrapped, so such an activity ends up with neither key.
              if (esc != null) {
                BasicDBList ids = new BasicDBList();
                ids.add(esc);
                act.put(ESCALATE_TO_IDS, ids);
              }
              // The old key is removed whether or not it held a value, and the workflow is marked
              // changed so it gets saved.
              act.removeField(ESCALATE_TO_ID);
              hasChanged = true;
            }
          }
        }
      }
      if (hasChanged) {
        save(collection, workflow, DEBUG);
      }
    }
  }

  private void updateJobs(DBCollection jobs) {
    // get all escalate jobs
    DBCursor cursor = jobs.find(BasicQueryUtil.q("className", "com.zenretor.model.timer.jobs.UserTaskEscalateJob"));
    // The query matches every escalate job, including those without "escto". hasChanged keeps
    // those jobs from being saved.
    while (cursor.hasNext()) {
      DBObject job = cursor.next();
      boolean hasChanged = false;
      if (job.containsField(JOB_ESCALATE_TO)) {
        Object escto = job.get(JOB_ESCALATE_TO);
        // As with workflows, a non-null value becomes a one-element list and a null value is
        // dropped.
        if (escto != null) {
          BasicDBList ids = new BasicDBList();
          ids.add(escto);
          job.put(ESCALATE_TO_IDS, ids);
        }
        job.removeField(JOB_ESCALATE_TO);
        hasChanged = true;
      }
      if (hasChanged) {
        save(jobs, job, DEBUG);
      }
    }
  }
}
