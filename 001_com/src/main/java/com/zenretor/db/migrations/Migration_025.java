/*
 * Deletes all job documents whose className is the open order reminder job class, in a single
 * remove call with no per-document work.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.DB;
import com.mongodb.DBCollection;

@MigrationDescriptor(version = 25)
public class Migration_025 extends DefaultMigration {

  @Override
  public void execute(DB db) throws Exception {
    DBCollection jobs = db.getCollection("jobs");
    String openOrderReminderJob = "com.zenretor.model.timer.jobs.OpenOrderReminderJob";
    jobs.remove(BasicQueryUtil.q("className", openOrderReminderJob));
  }

}
