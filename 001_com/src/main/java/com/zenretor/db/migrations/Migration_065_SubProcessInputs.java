/*
 * Runs over the editorWorkflows, workflows and templates collections and reads only documents in
 * which some activity has subWorkflowInputs. Every activity of such a document goes through
 * convertActivity, which skips activities that lack the field, and the document is saved once
 * afterwards.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

/**
 * Wraps each sub workflow input binding in a "binding" object and renames
 * the activity field "subWorkflowInputs" to "inputs".
 */
@MigrationDescriptor(version=65)
public class Migration_065_SubProcessInputs extends DefaultMigration {

  private static final Boolean DEBUG = false;

  @Override
  public void execute(DB db) throws Exception {
    convertWorkflows(db.getCollection("editorWorkflows"));
    convertWorkflows(db.getCollection("workflows"));
    convertWorkflows(db.getCollection("templates"));
  }

  private void convertWorkflows(DBCollection collection) {
    DBCursor workflows = collection.find(BasicQueryUtil.exists("activities.subWorkflowInputs", true));
    workflows.snapshot();
    while (workflows.hasNext()) {
      BasicDBObject workflow = (BasicDBObject) workflows.next();
      BasicQueryUtil.getObjectList(workflow, "activities").forEach(this::convertActivity);
      save(collection, workflow, DEBUG);
    }
  }

  private void convertActivity(BasicDBObject activity) {
    if (!activity.containsField("subWorkflowInputs")) {
      return;
    }
    BasicDBObject inputs = (BasicDBObject) activity.get("subWorkflowInputs");
    // Each value is replaced under its existing key, which adds or removes no key and so does not
    // disturb the keySet iteration. {a: X} becomes {a: {binding: X}}, and a value that is not an
    // object fails the cast.
    inputs.keySet().stream().forEach(key -> {
      BasicDBObject binding = (BasicDBObject) inputs.get(key);
      inputs.put(key, dbo("binding", binding));
    });
    // Renaming after the wrap takes the old key out of reach of the query, so a repeated run does
    // not wrap the values again.
    renameField(activity, "subWorkflowInputs", "inputs");
  }
}
