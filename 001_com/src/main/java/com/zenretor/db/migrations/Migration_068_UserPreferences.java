/*
 * Gives each document in the users collection a preferences object holding notifications and
 * batchNotifications. execute walks all users with a snapshot cursor, and convertUserPreferences
 * fills in what is missing and reports whether it changed anything. Only changed users are saved
 * back.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

/**
 * Make sure every user record has a preferences object with the necessary preference fields
 */
@MigrationDescriptor(version=68)
public class Migration_068_UserPreferences extends DefaultMigration {

  private static final String KEY_PREFERENCES = "preferences";
  private static final String KEY_NOTIFICATIONS = "notifications";
  private static final String KEY_BATCH_NOTIFICATIONS = "batchNotifications";
  private static final Boolean DEBUG = false;

  @Override
  public void execute(DB db) throws Exception {
    DBCollection users = db.getCollection("users");
    DBCursor cursor = users.find().snapshot();
    while (cursor.hasNext()) {
      DBObject user = cursor.next();
      boolean changed = convertUserPreferences(user);
      if (changed) {
        save(users, user, DEBUG);
      }
    }
  }

  private boolean convertUserPreferences(DBObject user) {
    boolean changed = false;
    if (user.containsField(KEY_PREFERENCES)) {
      DBObject prefs = (DBObject) user.get(KEY_PREFERENCES);

      // Only absent keys are added, set to true; a key already present keeps its value, so a user
      // who set notifications to false stays opted out.
      if (!prefs.containsField(KEY_NOTIFICATIONS)) {
        prefs.put(KEY_NOTIFICATIONS, true);
        changed = true;
      }

      if (!prefs.containsField(KEY_BATCH_NOTIFICATIONS)) {
        prefs.put(KEY_BATCH_NOTIFICATIONS, true);
        changed = true;
      }
    } else {
      // A user with no preferences key gets a fresh default object, which also marks the document
      // for saving.
      user.put(KEY_PREFERENCES, createDefault());
      changed = true;
    }
    return changed;
  }

  /* The default preferences settings are all 'true' (enabled) */
  private DBObject createDefault() {
    // A new object is built on each call, so no two users share one preferences instance.
    DBObject prefs = new BasicDBObject();
    prefs.put(KEY_NOTIFICATIONS, true);
    prefs.put(KEY_BATCH_NOTIFICATIONS, true);
    return prefs;
  }
}
