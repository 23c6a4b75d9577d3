/*
 * Rewrites user preferences in three passes over the users collection: notifications and
 * batchNotifications become booleans, then a prefs.taskFilterIds that is present but null is
 * removed.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.zenretor.util.IllegalArgument;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

@MigrationDescriptor(version = 36)
public class Migration_036_UserPreferences extends MigrationZenretor3 {

  private DBCollection usersCollection;

  @Override
  public void execute(DB db) throws Exception {
    this.usersCollection = db.getCollection("users");

    migrateNotificationsPreferences();
    migrateBatchNotificationsPreferences();
    migrateTaskFilterPreferences();
  }

  private void migrateNotificationsPreferences() {
    convertBooleanPreference("notifications", "none");
  }

  private void migrateBatchNotificationsPreferences() {
    convertBooleanPreference("batchNotifications", "none");
  }

  /**
   * Reads and saves each user whole. A value equal to disabledValue becomes false, and any other
   * value, including a missing one, becomes true. Example: notifications "none" gives false,
   * "daily" gives true, and a user without prefs gets an empty prefs and then true.
   */
  private void convertBooleanPreference(String key, String disabledValue) {
    IllegalArgument.checkNotNull(key, "key");
    IllegalArgument.checkNotNull(disabledValue, "disabledValue");

    DBCursor users = usersCollection.find();
    users.snapshot();

    while (users.hasNext()) {
      BasicDBObject user = (BasicDBObject) users.next();
      if (user.get("prefs") == null) {
        user.put("prefs", new BasicDBObject());
      }
      BasicDBObject preferences = (BasicDBObject) user.get("prefs");
      boolean enabled = !disabledValue.equals(preferences.getString(key));
      preferences.put(key, enabled);

      usersCollection.save(user);
    }
  }

  private void migrateTaskFilterPreferences() {
    // for users with a null task filter list, unset the field as it is optional
    usersCollection.update(
      BasicQueryUtil.and(BasicQueryUtil.exists("prefs.taskFilterIds", true), BasicQueryUtil.q("prefs.taskFilterIds",  null)),
      BasicQueryUtil.q("$unset", BasicQueryUtil.q("prefs.taskFilterIds", "")),
      false,
      true
    );
  }

}
