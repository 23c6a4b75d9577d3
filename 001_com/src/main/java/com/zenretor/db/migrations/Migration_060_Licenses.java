/*
 * Expands the short keys of every document in the licenses collection to full field names. It
 * reads all documents and saves each one back after convertLicense has renamed its keys in memory.
 * No document is skipped, so one without any short key is saved unchanged.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

/**
 * Migrates abbreviated keys to full field names.
 */
@MigrationDescriptor(version=60)
public class Migration_060_Licenses extends DefaultMigration {

  private static final Boolean DEBUG = false;

  @Override
  public void execute(DB db) throws Exception {
    DBCollection licenses = db.getCollection("licenses");
    convertLicenses(licenses);
  }

  private void convertLicenses(DBCollection licensesCollection) {
    DBCursor licenses = licensesCollection.find();
    while (licenses.hasNext()) {
      BasicDBObject license = (BasicDBObject) licenses.next();
      convertLicense(license);
      save(licensesCollection, license, DEBUG);
    }
  }

  /**
   * Each call moves one short key to its full name, and no target name is also a source name, so
   * the order of the calls does not matter.
   */
  protected void convertLicense(BasicDBObject license) {
    renameField(license, "c", "creationDate");
    renameField(license, "e", "expirationDate");
    renameField(license, "gb", "generatedById");
    renameField(license, "i", "invitee");
    renameField(license, "oz", "organizationId");
    renameField(license, "pkgs", "packages");
    renameField(license, "t", "type");
    renameField(license, "u", "userId");
  }
}
