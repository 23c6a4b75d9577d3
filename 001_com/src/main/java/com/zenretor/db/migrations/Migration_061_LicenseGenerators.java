/*
 * Expands the short keys of every document in the licenseGenerators collection to full field
 * names. convertLicenses reads the whole collection, convertLicense renames the keys of each
 * document in memory, and the document is then saved back, whether or not any key was present.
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
@MigrationDescriptor(version=61)
public class Migration_061_LicenseGenerators extends DefaultMigration {

  private static final Boolean DEBUG = false;

  @Override
  public void execute(DB db) throws Exception {
    DBCollection licenseGenerators = db.getCollection("licenseGenerators");
    convertLicenses(licenseGenerators);
  }

  private void convertLicenses(DBCollection licenseGeneratorsCollection) {
    DBCursor licenseGenerators = licenseGeneratorsCollection.find();
    while (licenseGenerators.hasNext()) {
      BasicDBObject licenseGenerator = (BasicDBObject) licenseGenerators.next();
      convertLicense(licenseGenerator);
      save(licenseGeneratorsCollection, licenseGenerator, DEBUG);
    }
  }

  /**
   * Takes a license generator document. Its key set is the license one without gb, i and u and
   * with aa for autoAssign, and the keys the two share get the same target names.
   */
  protected void convertLicense(BasicDBObject licenseGenerator) {
    renameField(licenseGenerator, "aa", "autoAssign");
    renameField(licenseGenerator, "c", "creationDate");
    renameField(licenseGenerator, "e", "expirationDate");
    renameField(licenseGenerator, "oz", "organizationId");
    renameField(licenseGenerator, "pkgs", "packages");
    renameField(licenseGenerator, "t", "type");
  }
  
}
