/*
 * Repeats the form button migration on templates: workflows are read from and saved to templates,
 * and the null instance collection skips variable instances.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.DBCollection;

@MigrationDescriptor(version = 34)
public class Migration_034_FormButtonsTemplates extends Migration_033_FormButtonsWorkflows {

  @Override
  public DBCollection getTargetWorkflowsCollection() {
    return db.getCollection("templates");
  }

  @Override
  public DBCollection getTargetWorkflowInstanceCollection() {
    return null;
  }

}
