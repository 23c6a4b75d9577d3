/*
 * Copies every organization document from the collection that getOldCollection returns for
 * "organizations" into the "organizations" collection of the given database. Along the way it
 * renames the short keys to the long names listed in convertOrganization and drops "lt". execute
 * first stores the database and the migrationLog collection in inherited fields. The outer
 * migrateOrganizations then logs the start, runs the copy loop and logs how many documents it
 * inserted. Each document is converted in place, so the object written to the target is the same
 * object read from the cursor.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MigrationDescriptor(version=49)
public class Migration_049_Organizations extends MigrationZenretor3 {
  
  private static final Logger log = LoggerFactory.getLogger(Migration_049_Organizations.class);
  
  @Override
  public void execute(DB db) throws Exception {
    // The database arrives with each call, so it is stored in the inherited fields before any
    // inherited helper below is called.
    this.db = db;
    this.migrationLog = db.getCollection("migrationLog");
    migrateOrganizations(db);
  }
  
  private void migrateOrganizations(DB db) {
    log(LogLevel.INFO, "migrateOrganizations", "started");
    DBCollection sourceOrganizations = getOldCollection(db, "organizations");
    DBCollection targetOrganizations = db.getCollection("organizations");
    int count = migrateOrganizations(sourceOrganizations, targetOrganizations);
    log(LogLevel.INFO, "migrateOrganizations", "completed", dbo("organizations", count));
  }

  private int migrateOrganizations(DBCollection sourceOrganizations, DBCollection targetOrganizations) {
    int count = 0;
    // snapshot keeps the cursor from returning the same document twice. count rises only after an
    // insert, so it equals the number of documents written. An exception here leaves the documents
    // inserted so far in the target.
    DBCursor cursor = sourceOrganizations.find().snapshot();
    while (cursor.hasNext()) {
      BasicDBObject organizations = (BasicDBObject) cursor.next();
      // The guard skips building the string of the whole document when debug is off. This line
      // runs before convertOrganization because that call changes the same object.
      if (log.isDebugEnabled()) {
        log.debug("  organization = "+organizations);
      }
      convertOrganization(organizations);
      if (log.isDebugEnabled()) {
        log.debug("  organization → "+organizations);
      }
      targetOrganizations.insert(organizations);
      count++;
    }
    return count;
  }
  
  private void convertOrganization(BasicDBObject organization) {
    // A null document stops the whole migration with an exception instead of being inserted.
    if (organization==null) {
      throw new IllegalArgumentException("Cannot convert null organization");
    }
    
    renameField(organization, "a", "adminIds");
    renameField(organization, "c", "created");
    renameField(organization, "cb", "createdBy");
    renameField(organization, "css", "customCSS");
    renameField(organization, "da", "disabled");
    renameField(organization, "i", "invitations");
    renameField(organization, "lps", "licenseProfileIds");
    renameField(organization, "m", "memberIds");
    renameField(organization, "n", "name");
    renameField(organization, "su", "systemUserIds");
    renameField(organization, "tz", "timeZone");
    
    removeFields(organization, "lt");
  }
}
