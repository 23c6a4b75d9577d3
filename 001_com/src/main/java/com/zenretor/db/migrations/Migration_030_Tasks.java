/*
 * Splits the old tasks collection into the new tasks and cases collections. execute first builds
 * roleIds from the old process definitions, then migrateTasks converts each task in place.
 * convertTask marks a task without a parent key as a case and applies different renames to cases
 * and tasks. For workflow tasks it finds the matching activity instance in the old process
 * instances and sets the activity and role ids. A temporary case flag decides the target
 * collection and is removed just before insertion.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MigrationDescriptor(version=30)
public class Migration_030_Tasks extends MigrationZenretor3 {

  private static final Logger log = LoggerFactory.getLogger(Migration_030_Tasks.class);
  private DBCollection sourceTasks;
  private DBCollection targetTasks;
  private DBCollection targetCases;
  private DBCollection sourceProcessesInstances;
  private DBCollection sourceProcessesDefinitions;
  /**
   * Keyed by process definition _id, then by activity _id, with the activity's r value, all as
   * strings. Only definitions with at least one activity role are present.
   */
  private Map<String, Map<String,String>> roleIds;

  @Override
  public void execute(DB db) throws Exception {
    this.db = db;
    this.migrationLog = db.getCollection("migrationLog");
    sourceProcessesInstances = getOldCollection(db, "processInstances");
    sourceProcessesDefinitions = getOldCollection(db, "processDefinitions");
    sourceTasks = getOldCollection(db, "tasks");
    targetTasks = db.getCollection("tasks");
    targetCases = db.getCollection("cases");
    // Must run before migrateTasks, because getRoleId reads roleIds while tasks are converted.
    initializeRoleIds();

    migrateTasks();
  }

  private void migrateTasks() {
    log(LogLevel.INFO, "migrateTasks", "started");
    int count = 0;
    DBCursor oldTasks = sourceTasks.find();
    oldTasks.snapshot();
    while (oldTasks.hasNext()) {
      BasicDBObject task = (BasicDBObject) oldTasks.next();
      if (log.isDebugEnabled()) log.debug("  task = " + task);
      convertTask(task);
      if (log.isDebugEnabled()) log.debug("  task → " + task);
      // remove both reads and drops the marker set by convertTask, so the flag never reaches the
      // stored document.
      boolean taskIsCase = (Boolean) task.remove("case");
      if (taskIsCase)
        targetCases.insert(task);
      else
        targetTasks.insert(task);
      count++;
    }
    log(LogLevel.INFO, "migrateTasks", "completed", dbo("tasks", count));
  }

  private void convertTask(BasicDBObject task) {
    if (task == null)
      throw new IllegalArgumentException("Cannot convert null task");

    ObjectId taskId = task.getObjectId("_id");
    // a task without a parent becomes a case
    boolean taskIsCase = !task.containsField("p");
    // Stored only as a marker that migrateTasks reads and removes before inserting.
    task.put("case", taskIsCase);

    removeFields(task, "l");
    renameField(task, "a", "assigneeId");
    renameField(task, "ca", "candidateIds");
    renameField(task, "cag", "candidateGroupIds");
    renameField(task, "cb", "creatorId");
    renameField(task, "cld", "canceled");
    renameField(task, "cs", "caseId");
    renameField(task, "dd", "dueDate");
    renameField(task, "ds", "description");
    renameField(task, "eai", "activityInstanceMessage");
    renameField(task, "hdd", "hasDueDate");
    renameField(task, "hf", "hasForm");
    renameField(task, "hprio", "hasPriority");
    renameField(task, "n", "name");
    renameField(task, "nl", "nameLower");
    renameField(task, "lu", "lastUpdated");
    renameField(task, "oz", "organizationId");
    renameField(task, "p", "parentId");
    renameField(task, "pd", "workflowId");
    renameField(task, "pid", "workflowInstanceId");
    renameField(task, "pp", "participantIds");
    renameField(task, "prio", "priority");
    renameField(task, "uc", "uncompletable");
    convertObjectIdToString(task, "act", "activityId");
    convertObjectIdToString(task, "pr", "sourceWorkflowId");

    // Cases and tasks map the same old keys differently: st holds a case's task ids or a task's
    // subtask ids, and co means closed or completed.
    if (taskIsCase) {
      renameField(task, "st", "taskIds");
      renameField(task, "co", "closed");
    } else {
      renameField(task, "co", "completed");
      renameField(task, "st", "subtaskIds");
      ObjectId caseId = task.getObjectId("caseId");
      // A task whose parent is the case itself keeps only caseId; parentId stays only when it
      // points at a different task.
      if (caseId != null && caseId.equals(task.getObjectId("parentId")))
        task.remove("parentId");
      // Only tasks linked to a workflow instance get activity and role ids; the test uses the key
      // already renamed from pid.
      if (task.containsField("workflowInstanceId"))
        setActivityAndRoleId(task);
    }
    convertAccessControlList(task, dbo("taskId", taskId));
    convertEventForm(task);
  }

  private void setActivityAndRoleId(BasicDBObject task) {
    // The task's own _id is used as the activity instance id. The query finds the process instance
    // whose ai array holds an entry with that _id.
    ObjectId processInstanceId = (ObjectId) task.get("workflowInstanceId");
    ObjectId activityInstanceId = (ObjectId) task.get("_id");
    BasicDBObject processInstance = (BasicDBObject) sourceProcessesInstances
      .findOne(dbo("_id", processInstanceId)
      .append("ai._id", activityInstanceId));
    // With no matching process instance the task gets none of these keys. For example, pd D1, an
    // ai entry with act A1 and roleIds {D1: {A1: R1}} yield activityId A1 and roleVariableId R1.
    if (processInstance != null) {
      String processDefinitionId = processInstance.getString("pd");
      for (Object object : getList(processInstance, "ai")) {
        BasicDBObject activityInstance = (BasicDBObject) object;
        if (activityInstanceId.equals(activityInstance.get("_id"))) {
          task.put("activityInstanceId", activityInstanceId.toString());
          if (activityInstance.containsField("act")) {
            String activityId = activityInstance.getString("act");
            task.put("activityId", activityId);
            String roleId = getRoleId(processDefinitionId, activityId);
            if (roleId != null)
              task.put("roleVariableId", roleId);
          }
        }
      }
    }
  }

  private String getRoleId(String processDefinitionId, String activityId) {
    // Returns null when the definition has no recorded roles or the activity has none.
    return (roleIds.containsKey(processDefinitionId)) ? roleIds.get(processDefinitionId).get(activityId) : null;
  }

  private void initializeRoleIds() {
    roleIds = new HashMap<>();
    // Fetches only definitions where some activity has r, and projects just the a array; _id is
    // also returned because the query does not exclude it.
    DBCursor cursor = sourceProcessesDefinitions.find(dbo("a.r", dbo("$exists", true)),dbo("a",true));
    while (cursor.hasNext()) {
      BasicDBObject processDefinition = (BasicDBObject) cursor.next();
      Map<String,String> roles = new HashMap<>();
      for (BasicDBObject activity : getObjectList(processDefinition, "a")) {
        // Activities without r are skipped, so an inner map lists only activities that have a
        // role.
        if (activity.containsField("r"))
          roles.put(activity.getString("_id"), activity.getString("r"));
      }
      if (!roles.isEmpty())
        roleIds.put(processDefinition.getString("_id"), roles);
    }
  }
}
