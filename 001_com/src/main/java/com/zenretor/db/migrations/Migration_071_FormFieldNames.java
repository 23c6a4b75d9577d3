/*
 * Removes the name from form fields in workflow triggers and activities whose binding expression
 * contains no dot, across editorWorkflows, workflows and templates. A database query first selects
 * workflows with at least one candidate field. Each one is then checked field by field in Java,
 * and the document is saved only when some name was removed. For example, a field bound to
 * "amount" loses its name, while one bound to "order.amount" keeps it.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import java.util.regex.Pattern;

/**
 * Removes the name of trigger and activity form fields whose binding expression does not refer to a nested field.
 */
@MigrationDescriptor(version=71)
public class Migration_071_FormFieldNames extends DefaultMigration {

  private static final String KEY_FORM = "form";
  private static final String KEY_FIELDS = "fields";
  public static final String KEY_NAME = "name";
  public static final String KEY_ACTIVITIES = "activities";
  public static final String KEY_TRIGGER = "trigger";
  public static final String KEY_BINDING = "binding";
  public static final String KEY_EXPRESSION = "expression";

  @Override
  public void execute(DB db) throws Exception {
    updateWorkflows(db.getCollection("editorWorkflows"));
    updateWorkflows(db.getCollection("workflows"));
    updateWorkflows(db.getCollection("templates"));
  }

  private void updateWorkflows(DBCollection workflows) {

    // Filter first
    BasicDBObject matchedElement = BasicQueryUtil.exists(KEY_NAME, true);
    // A field qualifies for the query when it has a name and its binding expression does not match
    // word characters followed by a dot, so "amount" qualifies and "order.amount" does not. $not
    // also matches fields with no expression at all; hasSimpleBindingExpression later rejects
    // those, so such a document is loaded but not saved.
    matchedElement.put("binding.expression", dbo("$not", Pattern.compile("\\w+\\.")));
    BasicDBObject query = BasicQueryUtil.or(
                            dbo(KEY_ACTIVITIES+"."+KEY_FORM+"."+KEY_FIELDS, dbo("$elemMatch", matchedElement)),
                            dbo(KEY_TRIGGER+"."+KEY_FORM+"."+KEY_FIELDS, dbo("$elemMatch", matchedElement)));

    DBCursor iterator = workflows.find(query).snapshot();

    while (iterator.hasNext()) {
      BasicDBObject workflow = (BasicDBObject) iterator.next();

      // Both results are computed before combining them so that activities are cleaned even when
      // the trigger changed; writing the calls directly inside the || condition would skip
      // cleanActivities whenever cleanTrigger returned true.
      boolean changedTrigger = cleanTrigger(workflow);
      boolean changedActivity = cleanActivities(workflow);

      if ((changedTrigger || changedActivity) ) {
        workflows.save(workflow);
      }
    }
  }

  private boolean cleanTrigger(BasicDBObject workflow) {
    if (workflow.containsField(KEY_TRIGGER)) {
      BasicDBObject trigger = (BasicDBObject) workflow.get(KEY_TRIGGER);
      if (trigger.containsField(KEY_FORM) ) {
        // Returns true only if at least one field in the trigger form actually lost its name.
        if(cleanForm((BasicDBObject) trigger.get(KEY_FORM))) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean cleanActivities(BasicDBObject workflow) {
    boolean changed = false;
    for (BasicDBObject activity: BasicQueryUtil.getObjectList(workflow, KEY_ACTIVITIES)) {
      if (activity.containsField(KEY_FORM)) {
        if (cleanForm((BasicDBObject) activity.get(KEY_FORM))) {
          changed = true;
        }
      }
    }
    return changed;
  }

  private boolean cleanForm(BasicDBObject form) {
    boolean changed = false;
    if (form != null) {
      // Every field is visited without stopping early, so all qualifying names in the form are
      // removed in a single pass.
      for (BasicDBObject field: BasicQueryUtil.getObjectList(form, KEY_FIELDS)) {
        if (cleanField(field)) {
          changed = true;
        }
      }
    }
    return changed;
  }

  private boolean cleanField(BasicDBObject field) {
    // The name is removed only when the expression is simple and a name is present; only then does
    // the method report a change.
    if (hasSimpleBindingExpression(field)) {
      if (field.containsField(KEY_NAME)) {
        field.remove(KEY_NAME);
        return true;
      }
    }
    return false;
  }

  private boolean hasSimpleBindingExpression(BasicDBObject field) {
    if (field != null && field.containsField(KEY_BINDING)) {
      BasicDBObject binding = (BasicDBObject) field.get(KEY_BINDING);
      if (binding.containsField(KEY_EXPRESSION)) {
        // A null expression value falls back to the empty default, contains no dot, and therefore
        // counts as simple.
        String expression = binding.getString(KEY_EXPRESSION, "");
        // This Java check looks for any dot, which is a looser test than the query's regex, and it
        // alone decides which names are removed.
        boolean expressionRefersToNestedField = expression.contains(".");
        return !expressionRefersToNestedField;
      }
    }
    return false;
  }
}
