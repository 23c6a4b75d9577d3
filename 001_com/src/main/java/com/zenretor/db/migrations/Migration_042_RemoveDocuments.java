/*
 * Renames the documents collection to OLD_documents; any exception from the rename is caught and
 * discarded, so the rename never fails this migration.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.DB;

@MigrationDescriptor(
  version = 42
)
public class Migration_042_RemoveDocuments extends DefaultMigration {

  @Override
  public void execute(DB db) throws Exception {
    try {db.getCollection("documents").rename("OLD_documents");} catch (Exception e) {} 
  }
  
}
