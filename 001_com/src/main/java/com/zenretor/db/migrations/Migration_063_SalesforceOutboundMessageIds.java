/*
 * Expands the short keys i and c of every document in the salesforceOutboundMessageId collection
 * to messageId and creationDate, and saves each document back after renaming.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

/**
 * Migrates abbreviated keys to full field names.
 */
@MigrationDescriptor(version=63)
public class Migration_063_SalesforceOutboundMessageIds extends DefaultMigration {

  private static final Boolean DEBUG = false;

  @Override
  public void execute(DB db) throws Exception {
    DBCollection jobs = db.getCollection("salesforceOutboundMessageId");
    convertJobs(jobs);
  }

  private void convertJobs(DBCollection dbCollection) {
    // No filter is applied, so documents that already use the full names are read and saved again
    // as well.
    DBCursor dbObjects = dbCollection.find();
    while (dbObjects.hasNext()) {
      BasicDBObject dbObject = (BasicDBObject) dbObjects.next();
      convertObject(dbObject);
      save(dbCollection, dbObject, DEBUG);
    }
  }

  protected void convertObject(BasicDBObject dbObject) {
    renameField(dbObject, "i", "messageId");
    renameField(dbObject, "c", "creationDate");
  }
}
