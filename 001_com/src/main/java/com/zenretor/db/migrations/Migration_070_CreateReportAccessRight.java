/*
 * Makes sure that every workflow in editorWorkflows and workflows that has both ownerId and access
 * lists its owner under the createReports access right. If there is no createReports list, one is
 * created holding a single user entry for the owner. If a list exists but no entry's id equals the
 * owner id, such an entry is appended. A workflow is saved only when an entry was added.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.product.db.Query;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

/**
 * create a default createReports AccessRight for the owner of the workflow
 *
 */
@MigrationDescriptor(version = 70)
public class Migration_070_CreateReportAccessRight extends DefaultMigration {

  /**
   * Passed to the inherited save call.
   */
  private static final Boolean DEBUG = false;

  private final String CREATE_REPORT_RIGHT = "createReports";
  private final String OWNER_ID = "ownerId";
  private final String ACCESS = "access";

  @Override
  public void execute(DB db) throws Exception {

    DBCollection collection = db.getCollection("editorWorkflows");
    executeForCollection(collection);

    collection = db.getCollection("workflows");
    executeForCollection(collection);

  }

  private void executeForCollection(DBCollection editorWorkflows) {

    DBObject query = new Query().and(
      new Query().exists(OWNER_ID),
      new Query().exists(ACCESS)).get();

    // snapshot() stops a saved document from reappearing in the same cursor after it grows and
    // moves.
    DBCursor cursor = editorWorkflows.find(query).snapshot();

    while (cursor.hasNext()) {

      DBObject workflow = cursor.next();

      // Returns true only when it changed the document, so workflows that already grant the owner
      // are not rewritten.
      boolean changedAccessRight = convertAccessRights(workflow);

      if (changedAccessRight) {
        save(editorWorkflows, workflow, DEBUG);
      }
    }
  }

  private boolean convertAccessRights(DBObject workflow) {
    Object ownerId = workflow.get(OWNER_ID);
    DBObject access = (DBObject) workflow.get(ACCESS);

    if (!access.containsField(CREATE_REPORT_RIGHT)) {
      BasicDBList accessList = new BasicDBList();
      accessList.add(getOwnerCreateReportAccessRight(ownerId));
      access.put(CREATE_REPORT_RIGHT, accessList);
      return true;
    } else {
      BasicDBList accessList = (BasicDBList) access.get(CREATE_REPORT_RIGHT);

      boolean ownerFound = false;
      for (Object currentAccess:accessList) {
        BasicDBObject current = (BasicDBObject) currentAccess;
        // Matching uses equals on the stored values, so an entry counts as the owner only when its
        // id has the same Java type and value as ownerId.
        if (current.get("id").equals(ownerId)) {
          ownerFound = true;
        }
      }

      if (!ownerFound) {
        accessList.add(getOwnerCreateReportAccessRight(ownerId));
        return true;
      }
    }
    return false;
  }

  /**
   * Builds an entry of the form {type: "user", id: ownerId}.
   */
  private BasicDBObject getOwnerCreateReportAccessRight(Object ownerId) {
    BasicDBObject createReportsAccessObject = new BasicDBObject();
    createReportsAccessObject.append("type", "user");
    createReportsAccessObject.append("id", ownerId);
    return createReportsAccessObject;
  }
}
