/*
 * Sets "ha" to true on TaskCreateEvent documents whose "m" field points to a mail that has an "a"
 * field. Each candidate event costs one count query against mails. Only events that gain the flag
 * are saved; the others stay untouched.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import org.bson.types.ObjectId;

@MigrationDescriptor(version=23)
public class Migration_023 extends DefaultMigration {
  
  private static final boolean DEBUG = false;

  @Override
  public void execute(DB db) throws Exception {
    DBCollection events = db.getCollection("events");
    DBCollection mails = db.getCollection("mails");

    //find taskcreateEvent with a mail id in them
    BasicDBObject query = BasicQueryUtil.q("className", "com.zenretor.model.events.TaskCreateEvent");
    query.put("m", BasicQueryUtil.exists(true));
    DBCursor cursor = events.find(query);
    while (cursor.hasNext()) {
      DBObject event = cursor.next();
      Object obj = event.get("m");
      // Only an ObjectId stored in "m" is followed; any other stored type is skipped without a
      // lookup.
      if (obj instanceof ObjectId) {
        //does the mail have attachments?
        ObjectId mailId = (ObjectId) obj;
        BasicDBObject mailQuery = BasicQueryUtil.q("_id", mailId);
        mailQuery.put("a", BasicQueryUtil.exists(true));
        // The query pairs the _id with the "a" existence test, so a count above zero means the
        // referenced mail exists and carries "a".
        if (mails.count(mailQuery) > 0) {
          event.put("ha", true);
          save(events, event, DEBUG);
        }
      }
    }

  }

}
