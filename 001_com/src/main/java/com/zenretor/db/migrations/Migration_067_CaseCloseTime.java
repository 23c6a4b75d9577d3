/*
 * Copies the time of each caseClose or caseCancel event onto the referenced case as closeTime.
 * Events are scanned with a snapshot cursor, and each qualifying one issues a single-document
 * update on cases, matched by _id.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import java.util.Date;

import org.bson.types.ObjectId;

/**
 * Insert caseClose time into cases based on event time.
 */
@MigrationDescriptor(version=67)
public class Migration_067_CaseCloseTime extends DefaultMigration {

  @Override
  public void execute(DB db) throws Exception {
    addCaseCloseTimes(db.getCollection("events"), db.getCollection("cases"));
  }

  private void addCaseCloseTimes(DBCollection events, DBCollection cases) {
    BasicDBObject query = new Query()
      .or(
        new Query().equal("type", "caseClose"),
        new Query().equal("type", "caseCancel")
      ).get();
    DBCursor eventCursor = events.find(query).snapshot();
    while (eventCursor.hasNext()) {
      BasicDBObject event = (BasicDBObject) eventCursor.next();
      Date closeTime = (Date) event.get("time");
      ObjectId caseId = (ObjectId) event.get("caseId");
      // Events that lack a time or a caseId are skipped. When a case has several such events, the
      // one the cursor returns last sets the value.
      if (closeTime != null && caseId != null) {
        // This update form neither inserts nor changes more than one document, so an event that
        // points at a missing case changes nothing.
        cases.update(
          new Query().equal("_id", caseId).get(),
          new Update().set("closeTime", closeTime).get()
        );
      }
    }
  }
}
