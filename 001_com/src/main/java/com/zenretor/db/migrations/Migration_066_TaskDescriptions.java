/*
 * Version-66 migration that moves non-empty form descriptions up onto the objects that own the
 * forms. Each workflow-shaped collection (workflows, editorWorkflows, templates) is scanned for
 * documents whose activities or trigger carry a form description. The tasks collection is scanned
 * for a top-level form description. Every candidate passes through moveFormDescription, and a
 * document is saved only when at least one description actually moved.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import java.util.Arrays;

/**
 * Task descriptions moved from form objects to task / activity/trigger objects.
 */
@MigrationDescriptor(version=66)
public class Migration_066_TaskDescriptions extends DefaultMigration {

  private static final Boolean DEBUG = false;
  private static final String KEY_FORM = "form";
  private static final String KEY_DESCRIPTION = "description";
  private static final String KEY_TRIGGER = "trigger";

  @Override
  public void execute(DB db) throws Exception {
    // The three workflow-shaped collections share one conversion path, and tasks use their own
    // simpler one.
    convertWorkflows(db.getCollection("workflows"));
    convertWorkflows(db.getCollection("editorWorkflows"));
    convertWorkflows(db.getCollection("templates"));
    convertTasks(db.getCollection("tasks"));
  }

  private void convertWorkflows(DBCollection workflows) {
    // The $or matches documents with a description under either activities or the trigger, and
    // snapshot stops the cursor from returning a document again after it is rewritten.
    DBCursor results = workflows.find(new BasicDBObject("$or", Arrays.asList(
        BasicQueryUtil.exists("activities.form.description", true),
        BasicQueryUtil.exists("trigger.form.description", true)))).snapshot();
    while (results.hasNext()) {
      BasicDBObject workflow = (BasicDBObject) results.next();
      convertWorkflow(workflows, workflow);
    }
  }

  private void convertWorkflow(DBCollection workflows, BasicDBObject workflow) {
    // Collects results across all activities and the trigger so each document is saved at most
    // once.
    boolean updated = false;

    // Migrate activities' form descriptions
    for (BasicDBObject activity : BasicQueryUtil.getObjectList(workflow, "activities")) {
      boolean moved = moveFormDescription(activity);
      if (moved) {
        updated = true;
      }
    }

    // Migrate startform description into trigger description
    if (workflow.containsField(KEY_TRIGGER)) {
      BasicDBObject trigger = (BasicDBObject) workflow.get(KEY_TRIGGER);
      String type = trigger.getString("type");
      // Only form-type triggers are converted, so a matched document with another trigger type
      // keeps that trigger's form description.
      if ("form".equals(type)) {
        boolean moved = moveFormDescription(trigger);
        if (moved) {
          updated = true;
        }
      }
    }

    if (updated) {
      save(workflows, workflow, DEBUG);
    }
  }

  private void convertTasks(DBCollection tasks) {
    DBCursor results = tasks.find(BasicQueryUtil.exists("form.description", true)).snapshot();
    while (results.hasNext()) {
      BasicDBObject task = (BasicDBObject) results.next();
      convertTask(tasks, task);
    }
  }

  private void convertTask(DBCollection tasks, BasicDBObject task) {
    boolean moved = moveFormDescription(task);
    if (moved) {
      save(tasks, task, DEBUG);
    }
  }

  /**
   * Move a {@code description} field, if present, from an embedded form object to the parent
   * object (the activity, the startform trigger, or the task).
   */
  private boolean moveFormDescription(BasicDBObject parent) {
    // A form field holding null is treated the same as a missing one.
    if (!parent.containsField(KEY_FORM) || parent.get(KEY_FORM)==null) {
      // no form object
      return false;
    }
    BasicDBObject form = (BasicDBObject) parent.get(KEY_FORM);
    // An empty description, as in form {description: ""}, stays in the form and counts as not
    // moved.
    if (form.getString(KEY_DESCRIPTION) == null || form.getString(KEY_DESCRIPTION).isEmpty()) {
      // no description field in form
      return false;
    }

    // Move the description from embedded form to parent object
    parent.put(KEY_DESCRIPTION, form.get(KEY_DESCRIPTION));
    form.remove(KEY_DESCRIPTION);

    // Tells the caller the parent changed and must be saved.
    return true;
  }
}
