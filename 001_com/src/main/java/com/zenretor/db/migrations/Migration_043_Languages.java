/*
 * Rewrites each user's prefs.language from a bare code into a locale: exactly "de" becomes
 * "de_DE", and every other value becomes "en_US". Only users whose prefs hold a language are read,
 * and each is saved after the change.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

@MigrationDescriptor(
  version = 43
)
public class Migration_043_Languages extends DefaultMigration {
  
  private static final Boolean DEBUG = false;

  @Override
  public void execute(DB db) throws Exception {
    DBCollection users = db.getCollection("users");
    DBCursor cursor = users.find(BasicQueryUtil.exists(BasicQueryUtil.c("prefs", "language"), true)).snapshot();
    while (cursor.hasNext()) {
      DBObject userObj = cursor.next();
      // Repeats the query's condition before prefs is read and cast.
      if (userObj.containsField("prefs")) {
        DBObject prefs = (DBObject)userObj.get("prefs"); 
        String language = (String) prefs.get("language");
        if ("de".equals(language)) {
          prefs.put("language", "de_DE");
        } else {
          prefs.put("language", "en_US");
        }
        save(users, userObj, DEBUG);
      }
    }
  }
}
