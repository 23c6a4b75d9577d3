/*
 * Adds a lower-cased copy of the name field "n" as "nl" to documents in the tasks and processes
 * collections, using one routine for both. For example, n = "Weekly Plan" is stored with nl =
 * "weekly plan".
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

@MigrationDescriptor(version=22)
public class Migration_022 extends DefaultMigration {
  private static final boolean DEBUG = false;

  @Override
  public void execute(DB db) throws Exception {
    DBCollection tasks = db.getCollection("tasks");
    addLowerCaseNames(tasks);
    
    DBCollection processes = db.getCollection("processes");
    addLowerCaseNames(processes);
  }

  private void addLowerCaseNames(DBCollection coll) {
    DBCursor cursor = coll.find(BasicQueryUtil.exists("nl", false));
    while (cursor.hasNext()) {
      DBObject obj = cursor.next();
      if (obj.containsField("n")) {
        String name = (String) obj.get("n");
        if (name!=null) {
          obj.put("nl", name.toLowerCase());
        }
      }
      // Every matched document is passed to save, including those whose "n" is absent or null;
      // those are written back without "nl".
      save(coll, obj, DEBUG);
    }
  }
}
