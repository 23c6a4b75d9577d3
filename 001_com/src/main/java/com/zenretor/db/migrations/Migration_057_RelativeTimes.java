/*
 * Rewrites the relative time settings of user tasks in the "editorWorkflows" and "workflows"
 * collections into a new shape. Each setting gets a "type" of "after", its "time" value moves to
 * "duration" and its "unit" value moves to "durationUnit". execute runs convertAbstractWorkflows
 * on both collections, and that method calls convertRelativeTime once for each of the four setting
 * keys of every user task activity.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.mongo.Query;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import java.util.List;

@MigrationDescriptor(version=57)
public class Migration_057_RelativeTimes extends DefaultMigration {

  @Override
  public void execute(DB db) throws Exception {
    DBCollection editorWorkflows = db.getCollection("editorWorkflows");
    convertAbstractWorkflows(editorWorkflows);
    DBCollection workflows = db.getCollection("workflows");
    convertAbstractWorkflows(workflows);
  }

  private void convertAbstractWorkflows(DBCollection editorWorkflows) {
    // A workflow matches if any activity has any of the four keys, regardless of the activity's
    // type.
    BasicDBObject query = new Query()
      .or(
          new Query().exists("activities.dueDate"),
          new Query().exists("activities.escalate"),
          new Query().exists("activities.reminder"),
          new Query().exists("activities.reminderRepeat")
          ).get();
    
    DBCursor cursor = editorWorkflows.find(query).snapshot();
    while (cursor.hasNext()) {
      BasicDBObject editorWorkflow = (BasicDBObject) cursor.next();
      // The cast expects "activities" to be a list of objects, since a matched workflow has at
      // least one activity carrying one of the keys.
      List<BasicDBObject> activities = (List<BasicDBObject>) editorWorkflow.get("activities");
      for (BasicDBObject activity: activities) {
        String type = activity.getString("type");
        if ("userTask".equals(type)) {
          convertRelativeTime(activity, "dueDate");
          convertRelativeTime(activity, "escalate");
          convertRelativeTime(activity, "reminder");
          convertRelativeTime(activity, "reminderRepeat");
        }
      }
      // Every matched workflow is saved, even when none of its activities is a user task.
      editorWorkflows.save(editorWorkflow);
    }
  }
  
  /**
   * For example, dueDate holding time 3 and unit "days" becomes type "after", duration 3 and
   * durationUnit "days". An absent setting is left absent.
   */
  private void convertRelativeTime(BasicDBObject activity, String fieldName) {
    BasicDBObject relativeTime = (BasicDBObject) activity.get(fieldName);
    if (relativeTime!=null) {
      relativeTime.put("type", "after");
      // remove returns null when "time" is missing, so the setting then gets a "duration" key
      // holding null. The same applies to "unit".
      Object duration = relativeTime.remove("time");
      relativeTime.put("duration", duration);
      Object durationUnit = relativeTime.remove("unit");
      relativeTime.put("durationUnit", durationUnit);
    }
  }
}
