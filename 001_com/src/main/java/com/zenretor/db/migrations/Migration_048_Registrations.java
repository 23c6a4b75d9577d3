/*
 * Copies registrations from the old registrations collection into the new one, converting each on
 * the way. execute first stores the database and the migrationLog collection in the inherited
 * fields, then logs the start. Every converted document is inserted into the target, and the
 * completion is logged with the number inserted.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MigrationDescriptor(
  version = 48
)
public class Migration_048_Registrations extends Migration_053_Users {
  
  private static final Logger log = LoggerFactory.getLogger(Migration_048_Registrations.class);

  public void execute(DB db) throws Exception {
    this.db = db;
    migrationLog = db.getCollection("migrationLog");
    
    migrateRegistrations(db);
  }

  private void migrateRegistrations(DB db) {
    log(LogLevel.INFO, "migrateRegistrations", "started");
    DBCollection sourceUsers = MigrationZenretor3.getOldCollection(db, "registrations");
    DBCollection targetUsers = db.getCollection("registrations");
  
    int count = migrateRegistrations(sourceUsers, targetUsers);

    log(LogLevel.INFO, "migrateRegistrations", "completed", dbo("registrations", count));
  }

  private int migrateRegistrations(DBCollection sourceRegistrations, DBCollection targetRegistrations) {
    int count = 0;
    // Snapshot keeps each source document from being returned twice during the loop; the source is
    // only read here, and all writes go to a different collection.
    DBCursor cursor = sourceRegistrations.find().snapshot();
    while (cursor.hasNext()) {
      BasicDBObject registration = (BasicDBObject) cursor.next();
  
      // The debug check avoids building the concatenated document string when debug output is off.
      if (log.isDebugEnabled()) log.debug("  registration = "+registration);
      convertRegistration(registration);
      if (log.isDebugEnabled()) log.debug("  registration → "+registration);
  
      targetRegistrations.insert(registration);
      count++;
    }
    return count;
  }

  private void convertRegistration(BasicDBObject registration) {
    if (registration==null) throw new IllegalArgumentException("Cannot convert null registration");

    renameField(registration, "c", "code");
    renameField(registration, "cr", "created");
    renameField(registration, "ed", "edition");
    renameField(registration, "nl", "newsletter");
    renameField(registration, "oz", "organizationId");
    renameField(registration, "p", "pictureId");
    // The embedded user is converted with the inherited user conversion before its key is renamed,
    // because the get reads it under u.
    if (registration.containsField("u")) {
      convertUser((BasicDBObject) registration.get("u"));
      renameField(registration, "u", "user");
    }
  }

}
