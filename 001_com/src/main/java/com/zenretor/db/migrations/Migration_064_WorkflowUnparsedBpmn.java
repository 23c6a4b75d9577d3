/*
 * Renames the elements key to children throughout stored BPMN XML trees in the editorWorkflows and
 * workflows collections. convertWorkflows selects documents with elements in any of four places:
 * the workflow's bpmn, its bpmnDefinitions, or the bpmn of an activity or transition.
 * convertXmlElement then walks each tree recursively. The whole workflow is saved once, after all
 * of its trees are converted.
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
 * Renames the "elements" field of stored unparsed BPMN XML elements to "children".
 */
@MigrationDescriptor(version=64)
public class Migration_064_WorkflowUnparsedBpmn extends DefaultMigration {

  private static final Boolean DEBUG = false;

  @Override
  public void execute(DB db) throws Exception {
    convertWorkflows(db.getCollection("editorWorkflows"));
    convertWorkflows(db.getCollection("workflows"));
  }

  private void convertWorkflows(DBCollection collection) {
    // Because the four existence checks are joined with or, one match is enough for a document to
    // be read, and all four places are still converted in it.
    DBCursor workflows = collection.find(
      BasicQueryUtil.or(
        BasicQueryUtil.exists("bpmn.elements", true),
        BasicQueryUtil.exists("bpmnDefinitions.elements", true),
        BasicQueryUtil.exists("activities.bpmn.elements", true),
        BasicQueryUtil.exists("transitions.bpmn.elements", true)
      )
    );
    workflows.snapshot();
    while (workflows.hasNext()) {
      BasicDBObject workflow = (BasicDBObject) workflows.next();

      convertXmlElement((BasicDBObject) workflow.get("bpmn"));
      convertXmlElement((BasicDBObject) workflow.get("bpmnDefinitions"));

      for (BasicDBObject activity : BasicQueryUtil.getObjectList(workflow, "activities")) {
        if (activity.containsField("bpmn")) {
          convertXmlElement((BasicDBObject) activity.get("bpmn"));
        }
      }

      for (BasicDBObject transition : BasicQueryUtil.getObjectList(workflow, "transitions")) {
        if (transition.containsField("bpmn")) {
          convertXmlElement((BasicDBObject) transition.get("bpmn"));
        }
      }

      save(collection, workflow, DEBUG);
    }
  }

  protected void convertXmlElement(BasicDBObject xml) {
    if (xml==null) {
      return;
    }
    // Children are visited before this node is renamed, because the loop reaches them through the
    // old elements key, which the rename removes.
    for (BasicDBObject childElement : BasicQueryUtil.getObjectList(xml, "elements")) {
      convertXmlElement(childElement);
    }
    renameField(xml, "elements", "children");
  }
}
