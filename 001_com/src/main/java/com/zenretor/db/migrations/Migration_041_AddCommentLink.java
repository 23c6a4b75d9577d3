/*
 * Adds a link variable to every approval workflow in editorWorkflows and workflows and points the
 * trigger output zenvolorCommentLink at it. updateWorkflow changes each document found by trigger
 * type in memory, and the document is then saved back. The variable's display name is chosen from
 * the language of the workflow name.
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
import com.mongodb.DBObject;

import org.bson.types.ObjectId;

@MigrationDescriptor(
  version = 41
)
public class Migration_041_AddCommentLink extends DefaultMigration {

  private static final boolean DEBUG = false;

  /**
   * Gives every approval workflow a new link variable and maps the trigger output
   * zenvolorCommentLink to it. Running this twice adds a second variable.
   */
  public void execute(DB db) throws Exception {
    DBCollection editorWorkflows = db.getCollection("editorWorkflows");
    DBCollection workflows = db.getCollection("workflows");
    DBCursor cursor = editorWorkflows.find(BasicQueryUtil.q("trigger.type", "approvalWorkflow")).snapshot();
    cursor.snapshot();
    while (cursor.hasNext()) {
      DBObject workflow = cursor.next();
      updateWorkflow(workflow);
      save(editorWorkflows, workflow, false);
    }

    cursor = workflows.find(BasicQueryUtil.q("trigger.type", "approvalWorkflow")).snapshot();
    cursor.snapshot();
    while (cursor.hasNext()) {
      DBObject workflow = cursor.next();
      updateWorkflow(workflow);
      save(workflows, workflow, false);
    }
  }
 


  private void updateWorkflow(DBObject workflow) {
    // One fresh ObjectId string serves as both the variable id and the output value, which is what
    // ties the output to the new variable.
    String newVarId = new ObjectId().toString();
    DBObject newVar = createVariable(newVarId, isEnglish(workflow));
    BasicDBList variables = BasicQueryUtil.getList(workflow, "variables");
    variables.add(newVar);
    workflow.put("variables", variables);
    // The query matched on trigger.type, so each workflow reaching here has a trigger object.
    DBObject trigger = (DBObject) workflow.get("trigger");
    DBObject outputs;
    // An existing outputs object is reused so its other mappings stay; otherwise a new one is
    // attached to the trigger before the mapping is added.
    if (trigger.containsField("outputs"))
      outputs = (DBObject) trigger.get("outputs");
    else {
      outputs = new BasicDBObject();
      trigger.put("outputs", outputs);
    }
    
    outputs.put("zenvolorCommentLink", newVarId);
    
  }



    private boolean isEnglish(DBObject workflow) {
      if (workflow.containsField("name")) {
        String name = (String) workflow.get("name");
        if (name!=null) {
          // A name containing "Freigabe" counts as German; a missing or null name falls through to
          // English.
          return !name.contains("Freigabe");
        }
      }
      return true;
    }

  private DBObject createVariable(String id, boolean isEnglish) {
    return BasicQueryUtil.q("name", isEnglish ? "Show comments" : "Kommentare anzeigen")
      .append("id", id)
      .append("autoBindKey", "zenvolorCommentLink")
      .append("type", BasicQueryUtil.q("name", "link"));
  }

}
