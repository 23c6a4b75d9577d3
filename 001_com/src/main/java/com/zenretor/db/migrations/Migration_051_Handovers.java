/*
 * Copies authentication handover documents from the collection that getOldCollection returns for
 * "authenticationHandovers" into the collection of the same name in the given database. Five short
 * keys are renamed along the way and nothing is removed. execute stores the database and the
 * migrationLog collection in inherited fields before delegating. The outer migrateHandovers logs
 * the start and end, and the end message carries the inserted count under the key "handovers".
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MigrationDescriptor(version=51)
public class Migration_051_Handovers extends MigrationZenretor3 {
  
  private static final Logger log = LoggerFactory.getLogger(Migration_051_Handovers.class);
  
  @Override
  public void execute(DB db) throws Exception {
    this.db = db;
    this.migrationLog = db.getCollection("migrationLog");
    migrateHandovers(db);
  }
  
  private void migrateHandovers(DB db) {
    log(LogLevel.INFO, "migrateHandovers", "started");
    DBCollection sourceHandovers = getOldCollection(db, "authenticationHandovers");
    DBCollection targetHandovers = db.getCollection("authenticationHandovers");
    int count = migrateHandovers(sourceHandovers, targetHandovers);
    log(LogLevel.INFO, "migrateHandovers", "completed", dbo("handovers", count));
  }

  private int migrateHandovers(DBCollection sourceHandovers, DBCollection targetHandovers) {
    int count = 0;
    // The loop converts each document in place and then inserts it. If an insert or conversion
    // throws, the documents already inserted stay in the target and the count is never logged.
    DBCursor cursor = sourceHandovers.find().snapshot();
    while (cursor.hasNext()) {
      BasicDBObject handover = (BasicDBObject) cursor.next();
      if (log.isDebugEnabled()) {
        log.debug("  handover = "+handover);
      }
      convertHandover(handover);
      if (log.isDebugEnabled()) {
        log.debug("  handover → "+handover);
      }
      targetHandovers.insert(handover);
      count++;
    }
    return count;
  }
  
  /**
   * Conversion only renames keys, so the document keeps its _id and all other values.
   */
  private void convertHandover(BasicDBObject handover) {
    if (handover==null) {
      throw new IllegalArgumentException("Cannot convert null authenticationHandover");
    }
    
    renameField(handover, "ex", "expires");
    renameField(handover, "oi", "organizationId");
    renameField(handover, "rt", "redirectTo");
    renameField(handover, "rf", "reference");
    renameField(handover, "ui", "userId");
  }
}
