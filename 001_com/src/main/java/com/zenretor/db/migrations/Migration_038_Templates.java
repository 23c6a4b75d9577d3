/*
 * Runs the inherited workflow conversion on the old templates collection and writes the results to
 * the new templates collection. Afterwards it empties the inherited variableTypes and
 * workflowVariableIds, so no variable state stays behind once the run ends.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.DB;
import com.mongodb.DBCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MigrationDescriptor(version = 38)
public class Migration_038_Templates extends Migration_028_Workflows {

  private static final Logger log = LoggerFactory.getLogger(Migration_038_Templates.class);

  @Override
  public void execute(DB db) throws Exception {
    this.db = db;
    this.migrationLog = db.getCollection("migrationLog");

    migrateTemplates(db);
    // Runs after the migration, so the inherited maps are empty once execute returns.
    clearFields();
  }

  private void clearFields() {
    variableTypes.clear();
    workflowVariableIds.clear();
  }

  private void migrateTemplates(DB db) {
    log(LogLevel.INFO, "migrateTemplates", "started");

    DBCollection sourceProcesses = getOldCollection(db, "templates");
    DBCollection targetWorkflows = db.getCollection("templates");
    // migrate process definitions
    int count = migrateProcessDefinitions(sourceProcesses, targetWorkflows);

    // count is the number migrateProcessDefinitions returned for templates.
    log(LogLevel.INFO, "migrateTemplates", "completed", dbo("templates", count));
  }

}
