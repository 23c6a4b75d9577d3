/*
 * Renames the short keys of every feedback document to long names, such as u to userId and ev to
 * zenretorVersion, and saves each document back. The seven renames in convertFeedback are applied
 * to every document whatever keys it holds, and a snapshot cursor keeps saved documents from being
 * returned twice.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

@MigrationDescriptor(
  version = 46
)
public class Migration_046_Feedback extends DefaultMigration {

  public void execute(DB db) throws Exception {
    DBCollection feedbackCollection = db.getCollection("feedback");
    DBCursor feedbacks = feedbackCollection.find().snapshot();
    while (feedbacks.hasNext()) {
      BasicDBObject feedback = (BasicDBObject) feedbacks.next();
      convertFeedback(feedback);
      save(feedbackCollection, feedback);
    }
  }

  public void convertFeedback(BasicDBObject f) {
    renameField(f, "u", "userId");
    renameField(f, "oz", "organizationId");
    renameField(f, "s", "subject");
    renameField(f, "c", "created");
    renameField(f, "b", "browser");
    renameField(f, "ev", "zenretorVersion");
    renameField(f, "m", "message");
  }
}
