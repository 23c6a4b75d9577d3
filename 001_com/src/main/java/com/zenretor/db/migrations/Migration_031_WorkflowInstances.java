/*
 * Moves every old process instance into the workflowInstances collection, reshaped for the new
 * model. migrateProcessInstances first reads the old process definitions into processIds, mapping
 * each definition id to its process id. It then streams the old instances, converts each one in
 * place with convertProcessInstance and inserts it. Conversion renames fields, converts activity
 * instances and end states, drops action instances, and builds variable instances from the
 * variable declarations of the matching document in workflows. After the copy, execute deletes
 * scheduled CheckConsistencyJob entries from jobs and empties processIds.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.IllegalArgument;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;

@MigrationDescriptor(version = 31)
public class Migration_031_WorkflowInstances extends MigrationZenretor3 {
  private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(Migration_031_WorkflowInstances.class);
  
  private DBCollection targetWorkflows;
  private DBCollection targetWorkflowInstances;
  private DBCollection sourceProcessesInstances;
  private DBCollection sourceProcessesDefinitions;
  
  /**
   * Filled once per run from the old definitions and read by convertProcessInstance when an
   * instance has no "pr" of its own.
   */
  private Map<ObjectId, ObjectId> processIds = new HashMap<>();

  @Override
  public void execute(DB db) throws Exception {
    this.db = db;
    
    this.migrationLog = db.getCollection("migrationLog");

    this.sourceProcessesInstances = getOldCollection(db, "processInstances");
    this.sourceProcessesDefinitions = getOldCollection(db, "processDefinitions");
    this.targetWorkflows = db.getCollection("workflows");
    this.targetWorkflowInstances = db.getCollection("workflowInstances");
    
    migrateProcessInstances();

    // remove scheduled CheckConsistencyJobs
    db.getCollection("jobs").remove(dbo("className", "com.zenretor.model.timer.jobs.CheckConsistencyJob"));
    // processIds is a field, so clearing it drops the entries once the run ends.
    clearFields();
  }

  private void clearFields() {
    this.processIds.clear();
  }

  private void migrateProcessInstances() {
    log(LogLevel.INFO, "migrateProcessInstances", "started");
    
    // maps each process definition id to its process id
    DBCursor processesDefinitions = sourceProcessesDefinitions.find(null, dbo("pr", true));
    // Snapshot mode keeps a document from being returned twice if it moves on disk while the
    // cursor walks the collection.
    processesDefinitions.snapshot();
    while (processesDefinitions.hasNext()) {
      BasicDBObject processDefinition = (BasicDBObject) processesDefinitions.next();
      ObjectId processDefinitionId = processDefinition.getObjectId("_id");
      ObjectId processId = processDefinition.getObjectId("pr");
      // A definition without "pr" stores null, which leaves the instance fallback below with no
      // process id.
      processIds.put(processDefinitionId, processId );
    }
    
    int count = 0;
    DBCursor processesInstances = sourceProcessesInstances.find();
    processesInstances.snapshot();
    while (processesInstances.hasNext()) {
      BasicDBObject processInstance = (BasicDBObject) processesInstances.next();
      if (log.isDebugEnabled()) log.debug("  processInstance = "+processInstance);
      convertProcessInstance(processInstance);
      if (log.isDebugEnabled()) log.debug("  processInstance → "+processInstance);
      // Insertion happens even when convertProcessInstance caught an error and logged it, so a
      // partly converted document can still reach the new collection.
      targetWorkflowInstances.insert(processInstance);
      count++;
    }
    log(LogLevel.INFO, "migrateProcessInstances", "completed", dbo("process instances", count));
  }

  private void convertProcessInstance(BasicDBObject processInstance) {
    IllegalArgument.checkNotNull(processInstance, "processInstance");
    ObjectId processInstanceId = processInstance.getObjectId("_id");
    
    try {
      expectFields(processInstance, "processInstance "+processInstance.getString("_id"),
        "pd"
      );

      // The instance's own "pr" takes priority; only when it is absent is the process id looked up
      // through the definition id in "pd".
      ObjectId processId = (ObjectId) processInstance.remove("pr");
      if (processId==null) {
        ObjectId processDefinitionId = (ObjectId) processInstance.get("pd");
        processId = processIds.get(processDefinitionId);
      }
      if (processId!=null) {
        // Stored as a string, not as an ObjectId.
        processInstance.put("sourceWorkflowId", processId.toString());
      }
      
      removeFields(processInstance, "l", "sb", "vi", "ul", "pr");
      renameField(processInstance, "pd", "workflowId");
      
      renameField(processInstance, "e", "end");
      renameField(processInstance, "s", "start");
      renameField(processInstance, "oz", "organizationId");
      
      convertEndState(processInstance);

      BasicDBList activityInstances = getList(processInstance, "ai");
      for (Object object : activityInstances) {
        BasicDBObject activityInstance = (BasicDBObject) object;
        convertActivityInstance(activityInstance);
        
        // Converted activity instances are appended to "activityInstances" in their original
        // order.
        getOrAddList(processInstance, "activityInstances").add(activityInstance);
      }
      removeFields(processInstance, "ai");
      // The next id follows the count of converted entries, e.g. three activity instances give 4.
      processInstance.put("nextActivityInstanceId", activityInstances.size()+1);

      for (Object object : getList(processInstance, "an")) {
        BasicDBObject actionInstance = (BasicDBObject) object;
        convertActionInstance(actionInstance);
        log(LogLevel.WARN, "convertProcessInstance", "action instance not migrated", dbo("actionInstance", actionInstance));
      }
      removeFields(processInstance, "an");
      
      Map<String, BasicDBObject> newVariableInstances = variableInstances(processInstance.getObjectId("workflowId")); 
      // With no old values and no declared variables, the instance gets only the counter and no
      // "variableInstances" field.
      if (!processInstance.containsField("v") && newVariableInstances.isEmpty()) {
        processInstance.put("nextVariableInstanceId", 1L);
      }
      else {
        BasicDBObject oldVariableInstances = (BasicDBObject) processInstance.get("v");
        if (oldVariableInstances==null) {
          oldVariableInstances = new BasicDBObject();
        }
        if (log.isDebugEnabled()) log.debug("  variableInstances = "+oldVariableInstances);
        for (Map.Entry<String, Object> variable : oldVariableInstances.entrySet()) {
          String variableId = variable.getKey();
          // Old values are matched to declared variables by key; a value with no declared variable
          // is logged and dropped.
          BasicDBObject variableInstance = newVariableInstances.get(variableId);
          if (variableInstance!=null) {
            BasicDBObject variableType = (BasicDBObject) variableInstance.get("type");
            Object value = convertVariableInstanceValue(variableId, variableType, variable.getValue(), processInstanceId);
            // A null conversion result leaves the instance with only its variableId and type, as
            // are declared variables that had no old value.
            if (value!=null) {
              variableInstance.put("value", value);
            }
          } else {
            log(LogLevel.WARN, "convertVariableInstance", "No new variable instance found",
                dbo("processInstance", processInstanceId)
                .append("variableId", variableId), processInstance);
          }
        }
        // Values come out in HashMap order, not in the order the workflow declares them.
        processInstance.put("variableInstances", newVariableInstances.values());
        removeFields(processInstance, "v");
        if (log.isDebugEnabled()) log.debug("  variableInstances → "+processInstance.get("variableInstances"));
      }
      
    } catch (Exception e) {
      // The document may be partly converted at this point, so the log records both ids and their
      // Java types to show which fields were already changed.
      Object id = processInstance.get("_id");
      String idType = id!=null ? id.getClass().getName() : "";
      Object workflowId = processInstance.get("workflowId");
      String workflowIdType = workflowId!=null ? workflowId.getClass().getName() : "";
      log(LogLevel.ERROR, "convertProcessInstance", e.getMessage(), 
        dbo("processInstanceId", id)
        .append("processInstanceIdType", idType)
        .append("workflowId", workflowId)
        .append("workflowIdType", workflowIdType),
        processInstance, e);
    }
  }

  protected void convertActionInstance(BasicDBObject actionInstance) {
    // "a" and "pi" are copied into "_id" and "caseId" before the renames below move them, so each
    // value ends up under two names.
    actionInstance.put("_id", actionInstance.get("a"));
    actionInstance.put("caseId", actionInstance.get("pi"));
    renameField(actionInstance, "sk", "serviceKey");
    renameField(actionInstance, "ak", "actionKey");
    convertObjectIdToString(actionInstance, "a", "activityInstanceId");
    renameField(actionInstance, "oz", "organizationId");
    renameField(actionInstance, "pr", "editorWorkflowId");
    renameField(actionInstance, "pi", "workflowInstanceId");
  }

  /**
   * Builds one empty variable instance per variable declared by the workflow whose "_id" equals
   * the given id, keyed by the variable id. The map is empty when that workflow is missing, which
   * is logged, or when it declares no variables; a repeated variable id keeps only the last
   * declaration.
   */
  private Map<String,BasicDBObject> variableInstances(ObjectId processId) {
    Map<String, BasicDBObject> variableInstances = new HashMap<>();
    BasicDBObject workflow = (BasicDBObject) targetWorkflows.findOne(dbo("_id", processId));
    if (workflow==null) {
      log(LogLevel.WARN, "convertProcessInstance.variableInstances", "workflow not found", 
        dbo("processId", processId));
    }
    else {
      for (BasicDBObject variable : getObjectList(workflow, "variables")) {
        String variableId = variable.getString("id");
        BasicDBObject variableInstance = dbo("variableId", variableId)
          .append("type", variable.get("type"));
        variableInstances.put(variableId, variableInstance);
      }
    }
    return variableInstances;
  }

  private void convertActivityInstance(BasicDBObject activityInstance) {
    IllegalArgument.checkNotNull(activityInstance, "activityInstance");
    if (log.isDebugEnabled()) log.debug("  activityInstance = "+activityInstance);
    // Removing "st" means a missing state produces no workState at all. "J" maps to "joining", and
    // any other code is kept inside a marker, e.g. "X" becomes "pre-3.0-error(X)".
    String state = (String) activityInstance.remove("st");
    if (state!=null) {
      if ("J".equals(state)) {
        activityInstance.put("workState", "joining");
      } else {
        activityInstance.put("workState", "pre-3.0-error("+state+")");
      }
    }
    renameField(activityInstance, "s", "start");
    renameField(activityInstance, "e", "end");
    convertObjectIdToString(activityInstance, "_id", "id");
    convertObjectIdToString(activityInstance, "act", "activityId");
    convertEndState(activityInstance);
    if (log.isDebugEnabled()) log.debug("  activityInstance → "+activityInstance);
  }
  
  /**
   * Used for both process and activity instances: "c" becomes "canceled" before the move to
   * "endState", and any other value is moved unchanged.
   */
  private void convertEndState(BasicDBObject instance) {
    if (instance.containsField("es")) {
      if ("c".equals(instance.getString("es"))) {
        instance.put("es", "canceled");
      }
      renameField(instance, "es", "endState");
    }
  }
}
