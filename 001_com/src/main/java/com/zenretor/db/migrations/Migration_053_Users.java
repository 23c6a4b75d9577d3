/*
 * Copies user documents from the collection that getOldCollection returns for "users" into the
 * "users" collection of the given database. convertUser renames flat keys, converts the nested
 * password reset object, and rebuilds the permission list under a new key. execute stores the
 * database and the migrationLog collection in inherited fields, then the outer migrateUsers logs
 * the start, runs the loop and logs the inserted count. Every user is rewritten in place and then
 * inserted, so nested objects are changed inside the same document.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MigrationDescriptor(version=53)
public class Migration_053_Users extends MigrationZenretor3 {
  
  private static final Logger log = LoggerFactory.getLogger(Migration_053_Users.class);
  
  @Override
  public void execute(DB db) throws Exception {
    this.db = db;
    this.migrationLog = db.getCollection("migrationLog");
    migrateUsers(db);
  }
  
  private void migrateUsers(DB db) {
    log(LogLevel.INFO, "migrateUsers", "started");
    DBCollection sourceUsers = getOldCollection(db, "users");
    DBCollection targetUsers = db.getCollection("users");
    int count = migrateUsers(sourceUsers, targetUsers);
    log(LogLevel.INFO, "migrateUsers", "completed", dbo("users", count));
  }

  private int migrateUsers(DBCollection sourceUsers, DBCollection targetUsers) {
    int count = 0;
    DBCursor cursor = sourceUsers.find().snapshot();
    while (cursor.hasNext()) {
      BasicDBObject user = (BasicDBObject) cursor.next();
      if (log.isDebugEnabled()) {
        log.debug("  user = "+user);
      }
      convertUser(user);
      if (log.isDebugEnabled()) {
        log.debug("  user → "+user);
      }
      targetUsers.insert(user);
      count++;
    }
    return count;
  }

  public void convertUser(BasicDBObject user) {
    if (user == null) {
      throw new IllegalArgumentException("Cannot convert null user");
    }
    // The _id is read before any renaming and is used only to identify the user in the error log
    // for a null password reset.
    ObjectId userId = user.getObjectId("_id");

    renameField(user, "c", "color");
    renameField(user, "cr", "created");
    renameField(user, "cou", "country");
    renameField(user, "da", "disabled");
    renameField(user, "f", "firstName");
    renameField(user, "g", "groupIds");
    renameField(user, "l", "lastName");
    renameField(user, "dn", "ldapDn");
    renameField(user, "m", "emailAddress");
    renameField(user, "ml", "emailAddressLower");
    renameField(user, "ozs", "organizationIds");
    renameField(user, "pwd", "passwordHash");
    renameField(user, "ph", "phone");
    renameField(user, "prefs", "preferences");
    renameField(user, "sa", "systemAdmin");
    renameField(user, "sc", "systemUser");
    renameField(user, "t", "token");
    
    // The nested object is converted first and then moved from "pr" to "passwordReset". If "pr"
    // holds null, an error is logged and the key is still renamed.
    if (user.containsField("pr")) {
      // The cast requires "pr" to hold a BasicDBObject or null.
      BasicDBObject passwordReset = (BasicDBObject) user.get("pr");
      convertPasswordReset(passwordReset, userId);
      renameField(user, "pr", "passwordReset");
    }
    
    // Each permission from "pm" is converted and appended to the list obtained through
    // getOrAddList for "permissions", and "pm" is then removed. If "pm" yields no elements,
    // getOrAddList is never called, and only the removal of "pm" happens.
    if (user.containsField("pm")) {
      for (BasicDBObject permission: getObjectList(user, "pm")) {
        convertPermission(permission);
        getOrAddList(user, "permissions").add(permission);
      }
      removeFields(user, "pm");
    }
    
    // These two keys are removed after all renames.
    removeFields(user, "af", "ex");
  }

  /**
   * A null password reset is not an error that stops the migration: it is only logged with the
   * user id, and the loop continues.
   */
  private void convertPasswordReset(BasicDBObject passwordReset, ObjectId userId) {
    if (passwordReset !=null) {
      renameField(passwordReset, "c", "code");
      renameField(passwordReset, "s", "sent");
    } else {
      log(LogLevel.ERROR, "convert password reset", "password reset is null", dbo("userId", userId));
    }
  }

  private void convertPermission(BasicDBObject permission) {
    // Before the renames, convertClassName is applied to the permission under the key "type".
    convertClassName(permission, "type");
    renameField(permission, "lt", "licenseType");
    renameField(permission, "pkgs", "packages");
    renameField(permission, "pr", "priority");
    renameField(permission, "proId", "profileId");
  }
}
