/*
 * Removes form fields whose binding points at a variable the workflow does not declare, in both
 * editorWorkflows and workflows. Each matching workflow is read through a snapshot cursor and its
 * declared variable ids are gathered. Its trigger form and every activity form are then filtered,
 * and the document is saved only if at least one field was dropped.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@MigrationDescriptor(
  version = 40
)
public class Migration_040_FormFieldsCleanup extends MigrationZenretor3 {

  public void execute(DB db) throws Exception {
    cleanFormFields(db.getCollection("editorWorkflows"));
    cleanFormFields(db.getCollection("workflows"));
  }

  private void cleanFormFields(DBCollection workflows) {
    BasicDBObject workflowsQuery = dbo("activities.form.fields", dbo("$exists", true));
    DBCursor workflowCursor = workflows.find(workflowsQuery);
    // Snapshot mode keeps a document that is saved during the loop from being returned again by
    // the same cursor.
    workflowCursor.snapshot();
    while (workflowCursor.hasNext()) {
      BasicDBObject workflow = (BasicDBObject) workflowCursor.next();
      cleanFormFields(workflow, workflows);
    }
  }

  private void cleanFormFields(BasicDBObject workflow, DBCollection workflows) {
    // collect the declared variable ids
    Set<String> variableIds = variableIds(workflow);
    
    boolean modified = false;
    
    // clean trigger form
    if (workflow.get("trigger")!=null) {
      BasicDBObject trigger = (BasicDBObject) workflow.get("trigger");
      modified = modified || cleanFormFields(variableIds, (BasicDBObject) trigger.get("form"));
    }
    
    // clean activity forms
    for (BasicDBObject activity : getObjectList(workflow, "activities")) {
      // The cleaning call is kept out of the || expression so it runs for every activity; with
      // modified || clean(...), short-circuiting would skip every activity after the first changed
      // one.
      boolean activityModified = cleanFormFields(variableIds, (BasicDBObject) activity.get("form"));
      modified = modified || activityModified;
    }
    
    if (modified) {
      workflows.save(workflow);
    }
  }

  private boolean cleanFormFields(Set<String> variableIds, BasicDBObject form) {
    if (form==null) {
      return false;
    }

    boolean modified = false;

    Iterator<BasicDBObject> fields = getObjectList(form, "fields").iterator();
    while (fields.hasNext()) {
      BasicDBObject field = fields.next();
      
      // Fields without a binding are kept; a binding with no expression yields a null id, and that
      // field is removed.
      if (field.get("binding")!=null) {
        // extract the variable id prefix
        BasicDBObject binding = (BasicDBObject) field.get("binding");
        String variableId = getVariableId(binding);
        boolean variableDeclared = variableId!=null && variableIds.contains(variableId);
        
        if (!variableDeclared) {
          fields.remove();
          modified = true;
        }
      }
      
    }

    return modified;
  }

  private String getVariableId(BasicDBObject binding) {
    if (binding!=null) {
      String expression = binding.getString("expression");
      if (expression!=null) {
        // Takes the part before the first dot: "v1.name" gives "v1", and "v1" with no dot stays
        // "v1".
        return expression.split("\\.")[0];
      }
    }
    return null;
  }

  private Set<String> variableIds(BasicDBObject workflow) {
    Set<String> ids = new HashSet<>();
    for (BasicDBObject variable : getObjectList(workflow, "variables")) {
      ids.add(variable.getString("id"));
    }
    return ids;
  }

}
