/*
 * Copies every document of the old process definition collection into the workflows collection,
 * rewriting each document in place before inserting it. execute stores the database and the
 * migration log collection on the instance and runs the copy. It then clears two collections held
 * by the base class. Each definition passes through convertProcessDefinition, which drops or
 * renames its short keys and converts the nested ACL, trigger, diagram, variables, activities and
 * transitions. saveVariableIds is called after the variables list is rebuilt and before activities
 * are converted. The count of inserted documents is logged at the end.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MigrationDescriptor(version=28)
public class Migration_028_Workflows extends MigrationZenretor3 {

  private static final Logger log = LoggerFactory.getLogger(Migration_028_Workflows.class);

  @Override
  public void execute(DB db) throws Exception {
    // Both are set on each execute call, before any conversion runs, rather than when the object
    // is built.
    this.db = db;
    this.migrationLog = db.getCollection("migrationLog");

    migrateProcessDefinitions(db);

    // Reached only when the copy completes; if migrateProcessDefinitions throws, both collections
    // keep their contents.
    clearFields();
  }

  private void clearFields() {
    variableTypes.clear();
    workflowVariableIds.clear();
  }

  private void migrateProcessDefinitions(DB db) {
    log(LogLevel.INFO, "migrateProcessDefinitions", "started");
    DBCollection sourceProcessDefinitions = getOldCollection(db, "processDefinitions");
    DBCollection targetWorkflows = db.getCollection("workflows");
    int processDefinitionsCount = migrateProcessDefinitions(sourceProcessDefinitions, targetWorkflows);
    log(LogLevel.INFO, "migrateProcessDefinitions", "completed", dbo("process definitions", processDefinitionsCount));
  }

  /**
   * Returns the number of inserted documents, which is 0 for an empty source. The converted object
   * is inserted as is, so its _id carries over. A target document with the same _id makes insert
   * fail, which stops the loop and leaves earlier inserts in place.
   */
  protected int migrateProcessDefinitions(DBCollection sourceProcessDefinitions, DBCollection targetWorkflows) {
    int count = 0;
    DBCursor processDefinitions = sourceProcessDefinitions.find();
    // snapshot() keeps the cursor from returning the same document twice while the scan runs.
    processDefinitions.snapshot();
    while (processDefinitions.hasNext()) {
      BasicDBObject processDefinition = (BasicDBObject) processDefinitions.next();
      if (log.isDebugEnabled()) log.debug("  processDefinition = " + processDefinition);
      convertProcessDefinition(processDefinition);
      if (log.isDebugEnabled()) log.debug("  processDefinition → " + processDefinition);

      targetWorkflows.insert(processDefinition);
      count++;
    }
    return count;
  }

  protected void convertProcessDefinition(BasicDBObject processDefinition) {
    if (processDefinition == null)
      throw new IllegalArgumentException("Cannot convert null process definition");

    // Read before any key is touched so the ACL conversion below can be given the definition id as
    // context.
    ObjectId processDefinitionId = processDefinition.getObjectId("_id");

    removeFields(processDefinition, "o");
    renameField(processDefinition, "ds", "description");
    renameField(processDefinition, "n", "name");
    renameField(processDefinition, "nt", "nameTemplate");
    renameField(processDefinition, "oz", "organizationId");
    renameField(processDefinition, "cr", "createTime");
    renameField(processDefinition, "tpl", "template");
    renameField(processDefinition, "tplid", "templateId");
    renameField(processDefinition, "cat", "category");
    convertObjectIdToString(processDefinition, "pr", "sourceWorkflowId");
    convertObjectIdToString(processDefinition, "pu", "creatorId");
    convertAccessControlList(processDefinition, dbo("processDefinitionId", processDefinitionId));
    // Only definitions with a tr key get a trigger. After convertTrigger the trigger is read back
    // under the key trigger. For a form-type trigger with an f form, the form is converted before
    // it is renamed.
    if (processDefinition.containsField("tr")) {
      convertTrigger("process definition", processDefinition);
      BasicDBObject trigger = (BasicDBObject) processDefinition.get("trigger");
      if ("form".equals(trigger.getString("type")) && trigger.containsField("f")) {
        convertForm((BasicDBObject) trigger.get("f"));
        renameField(trigger, "f", "form");
      }
    }
    convertDiagram(processDefinition);
    // Each old variable is converted in place and appended to the list under variables, and the
    // old v key is then removed; activities (a) and transitions (t) below follow the same pattern.
    if (processDefinition.containsField("v")) {
      for (Object o : getList(processDefinition, "v")) {
        BasicDBObject oldVariable = (BasicDBObject) o;
        convertVariable(oldVariable);
        getOrAddList(processDefinition, "variables").add(oldVariable);
      }
      removeFields(processDefinition, "v");
    }
    // Placed after variables are rebuilt and before activities are converted; keep this order when
    // adding steps.
    saveVariableIds(processDefinition);
    if (processDefinition.containsField("a")) {
      for (Object o : getList(processDefinition, "a")) {
        BasicDBObject oldActivity = (BasicDBObject) o;
        convertActivity(oldActivity);
        getOrAddList(processDefinition, "activities").add(oldActivity);
      }
      removeFields(processDefinition, "a");
    }
    if (processDefinition.containsField("t")) {
      for (Object o : getList(processDefinition, "t")) {
        BasicDBObject oldTransition = (BasicDBObject) o;
        convertTransition(oldTransition);
        getOrAddList(processDefinition, "transitions").add(oldTransition);
      }
      removeFields(processDefinition, "t");
    }
    // Renamed last, after convertDiagram has run on the definition.
    renameField(processDefinition, "dia", "diagram");
  }
}
