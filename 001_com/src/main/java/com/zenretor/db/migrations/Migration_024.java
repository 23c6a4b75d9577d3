/*
 * Gives every registration a "cr" date taken from the timestamp embedded in its ObjectId _id, and
 * saves each document back.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import org.bson.types.ObjectId;

@MigrationDescriptor(version = 24)
public class Migration_024 extends DefaultMigration {
  
  private static final boolean DEBUG = false;

  @Override
  public void execute(DB db) throws Exception {
    DBCollection registrations = db.getCollection("registrations");
    
    DBCursor cursor = registrations.find();
    while (cursor.hasNext()) {
      DBObject registration = cursor.next();
      ObjectId id = (ObjectId) registration.get("_id");
      // ObjectId.getDate has whole-second precision, so "cr" never carries milliseconds; an _id of
      // another type fails the cast above.
      registration.put("cr", id.getDate());
      save(registrations, registration, DEBUG);
    }
  }

}
