/*
 * Rewrites diagram shape ids in editorWorkflows and workflows so each carries the "shape-" prefix.
 * For each workflow with a diagram, every edge's id, fromId and toId is fixed and the canvas tree
 * is walked recursively through children. The document is then saved.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

@MigrationDescriptor(
  version = 45
)
public class Migration_045_DiagramIds extends DefaultMigration {
  
  private static final Boolean DEBUG = false;
  private static final String DIAGRAM = "diagram";

  public void execute(DB db) throws Exception {
    DBCollection editorWorkflows = db.getCollection("editorWorkflows");
    DBCollection workflows = db.getCollection("workflows");
    convertWorkflows(editorWorkflows);
    convertWorkflows(workflows);
  }

  private void convertWorkflows(DBCollection collection) {
    DBCursor cursor = collection.find(BasicQueryUtil.exists(DIAGRAM, true));
    while (cursor.hasNext()) {
      BasicDBObject workflow = (BasicDBObject) cursor.next();
      convertWorkflow(workflow);
      save(collection, workflow, DEBUG);
    }
  }

  private void convertWorkflow(BasicDBObject workflow) {
    BasicDBObject diagram = (BasicDBObject) workflow.get(DIAGRAM);
    // Edge endpoints get the same rewrite as node ids, so fromId and toId keep matching the nodes
    // they reference.
    for (BasicDBObject edge : BasicQueryUtil.getObjectList(diagram, "edges")) {
      fixId(edge, "id");
      fixId(edge, "fromId");
      fixId(edge, "toId");
    }
    convertNode((BasicDBObject) diagram.get("canvas"));
  }

  private void convertNode(BasicDBObject node) {
    if (node!=null) {
      fixId(node, "id");
    }
    for (BasicDBObject childNode : BasicQueryUtil.getObjectList(node, "children")) {
      convertNode(childNode);
    }
  }

  private void fixId(BasicDBObject shape, String fieldName) {
    String id = shape.getString(fieldName);
    // Ids already prefixed are left alone, so a second run changes nothing; one leading underscore
    // is dropped, so "_12" becomes "shape-12" and "12" also becomes "shape-12".
    if (id!=null && !id.startsWith("shape-")) {
      String suffix = id.startsWith("_") ? id.substring(1) : id;
      shape.put(fieldName, "shape-"+suffix);
    }
  }

}
