/*
 * Copies group documents from the collection that getOldCollection returns for "groups" into the
 * "groups" collection of the given database. Four short keys are renamed to long names and the
 * rest of each document is kept. execute stores the database and the migrationLog collection in
 * inherited fields, then the outer migrateGroups logs the start, runs the copy loop and logs the
 * inserted count.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MigrationDescriptor(version=54)
public class Migration_054_Groups extends MigrationZenretor3 {
  
  private static final Logger log = LoggerFactory.getLogger(Migration_054_Groups.class);
  
  @Override
  public void execute(DB db) throws Exception {
    this.db = db;
    this.migrationLog = db.getCollection("migrationLog");
    migrateGroups(db);
  }
  
  private void migrateGroups(DB db) {
    log(LogLevel.INFO, "migrateGroups", "started");
    DBCollection sourceGroups = getOldCollection(db, "groups");
    DBCollection targetGroups = db.getCollection("groups");
    int count = migrateGroups(sourceGroups, targetGroups);
    log(LogLevel.INFO, "migrateGroups", "completed", dbo("groups", count));
  }

  private int migrateGroups(DBCollection sourceGroups, DBCollection targetGroups) {
    int count = 0;
    // Snapshot mode stops a group from being returned twice. The loop converts and inserts groups
    // one at a time, counting each insert.
    DBCursor cursor = sourceGroups.find().snapshot();
    while (cursor.hasNext()) {
      BasicDBObject group = (BasicDBObject) cursor.next();
      // The group is logged before conversion because convertGroup changes the object itself.
      if (log.isDebugEnabled()) {
        log.debug("  group = "+group);
      }
      convertGroup(group);
      if (log.isDebugEnabled()) {
        log.debug("  group → "+group);
      }
      targetGroups.insert(group);
      count++;
    }
    return count;
  }

  private void convertGroup(BasicDBObject group) {
    if (group==null) {
      throw new IllegalArgumentException("Cannot convert null group");
    }
    
    renameField(group, "dn", "ldapDn");
    renameField(group, "n", "name");
    renameField(group, "oz", "organizationId");
    renameField(group, "u", "userIds");
  }
}
