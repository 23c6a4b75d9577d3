/*
 * Gives the reminder-repeat value on jobs the shape of an after-relative-time object: a className
 * marker, plus duration and durationUnit in place of time and unit. The query picks only jobs
 * whose rmdrpt lacks className, and convertRelativeTime sets it, so a job converted once is not
 * matched again.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.mongo.Query;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

@MigrationDescriptor(version=59)
public class Migration_059_RelativeTimeJobs extends DefaultMigration {

  private static final String KEY_REMINDER_REPEAT = "rmdrpt";

  @Override
  public void execute(DB db) throws Exception {
    DBCollection jobs = db.getCollection("jobs");
    
    // find jobs where reminder repeat is set and has no className
    BasicDBObject query = new Query().and(
      new Query().exists(KEY_REMINDER_REPEAT),
      new Query().doesNotExist(KEY_REMINDER_REPEAT + ".className")
      ).get();
    
    DBCursor cursor = jobs.find(query);
    while (cursor.hasNext()) {
      BasicDBObject job = (BasicDBObject) cursor.next();
      
      if (job.containsField(KEY_REMINDER_REPEAT)) {
        convertRelativeTime(job, KEY_REMINDER_REPEAT);
        save(jobs,job);
      }
    }
  }
  
  private void convertRelativeTime(BasicDBObject job, String fieldName) {
    // The cast requires rmdrpt to be an embedded object, which is changed in place, so the job
    // saved afterwards carries the new shape.
    BasicDBObject relativeTime = (BasicDBObject) job.get(fieldName);

    if (relativeTime != null) {
      // set class
      relativeTime.put("className", "com.zenretor.workflow.api.model.AfterRelativeTime");
      // time -> duration
      Object duration = relativeTime.remove("time");
      relativeTime.put("duration", duration);
      
      // unit -> duration unit
      Object durationUnit = relativeTime.remove("unit");
      relativeTime.put("durationUnit", durationUnit);
    }
  }
}
