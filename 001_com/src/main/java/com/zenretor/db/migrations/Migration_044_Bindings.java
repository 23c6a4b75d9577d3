/*
 * Moves each activity input's bare expression into a nested binding object in editorWorkflows and
 * workflows, so {expression: "v1.name"} becomes {binding: {expression: "v1.name"}}. Workflows with
 * activity inputs are scanned, and for every activity whose inputs is an object, each input value
 * is converted. A workflow is saved only when at least one input changed.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

@MigrationDescriptor(
  version = 44
)
public class Migration_044_Bindings extends DefaultMigration {
  
  private static final Boolean DEBUG = false;
  private static final String ACTIVITIES = "activities";
  private static final String INPUTS = "inputs";
  private static final String EXPRESSION = "expression";
  private static final String BINDING = "binding";

  public void execute(DB db) throws Exception {
    DBCollection editorWorkflows = db.getCollection("editorWorkflows");
    DBCollection workflows = db.getCollection("workflows");
    convertWorkflows(editorWorkflows);
    convertWorkflows(workflows);
  }

  private void convertWorkflows(DBCollection collection) {
    DBCursor cursor = collection.find(BasicQueryUtil.exists(BasicQueryUtil.c(ACTIVITIES, INPUTS), true));
    while (cursor.hasNext()) {
      BasicDBObject workflow = (BasicDBObject) cursor.next();
      if (convertWorkflow(workflow)) {
        save(collection, workflow, DEBUG);
      }
    }
  }

  private boolean convertWorkflow(BasicDBObject workflow) {
    boolean updated = false;
    if (BasicQueryUtil.hasListField(workflow, ACTIVITIES)) {
      BasicDBList activities = (BasicDBList) workflow.get(ACTIVITIES);
      for (Object obj: activities) {
        BasicDBObject activity = (BasicDBObject)obj;
        // Inputs stored as anything other than an object, such as a list, are skipped.
        if (activity.containsField(INPUTS) && (activity.get(INPUTS) instanceof BasicDBObject)) {
          BasicDBObject inputs = (BasicDBObject)activity.get(INPUTS);
          if (convertInputs(inputs)) {
            updated = true;
          }
        }
      }
    }
    return updated;
  }

  private boolean convertInputs(BasicDBObject inputs) {
    boolean updated = false;
    // Only the nested input objects are edited, never the inputs map itself, so the edits do not
    // disturb the iteration over its values.
    for (Object obj : inputs.values()) {
      if (obj instanceof BasicDBObject) {
        BasicDBObject input = (BasicDBObject) obj;
        if (input.containsField(EXPRESSION)) {
          // getString turns a non-string expression into its string form before it is copied into
          // the binding.
          String expression = input.getString(EXPRESSION);
          input.put(BINDING, new BasicDBObject(EXPRESSION,expression));
          input.removeField(EXPRESSION);
          updated = true;
        }
      }
    }
    return updated;
  }
}
