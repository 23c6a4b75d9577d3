/*
 * Turns old human-decision exclusive gateways into form buttons in the editor workflows in two
 * passes that share three maps. The first pass picks old ExclusiveGateway activities whose "dctp"
 * is not "auto" and that split. For each one it adds a choice variable to the editor workflow,
 * with one option per named outgoing transition, and adds a button field bound to that variable to
 * the form of each user task leading into the gateway. The second pass gives each outgoing
 * transition recorded in the first pass an equals condition that compares the variable with the
 * transition's id. addWorkflowVariables must run before addTransitionConditions, and clearFields
 * empties the maps afterwards.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.IllegalArgument;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;

@MigrationDescriptor(version = 32)
public class Migration_032_FormButtonsEditorWorkflows extends MigrationZenretor3 {

  /** For all user tasks this map stores the variable which provides the buttons. */
  protected Map<String, String> userTaskIdToFormButtonVariableId = new HashMap<>(12_000, 0.5f);
  /** For all outgoing transitions of the migrated exclusive gateways this map manages the corresponding button variable.
   * This is used in the second step to add the transition condition to the transitions. */
  protected Map<String, BasicDBObject> transitionIdToVariable = new HashMap<>();
  /** For all migrated exclusive gateways this map stores the corresponding outgoing transition ids.
   * This is used in the second step to add the transition condition to the transitions. */
  protected Map<String, List<String>> gatewayIdToTransitionIds = new HashMap<>();

  /**
   * Old transitions, read only by isSplit to count a gateway's outgoing edges.
   */
  protected DBCollection sourceTransitions;
  /**
   * Points at editorWorkflows, not at the workflows collection.
   */
  protected DBCollection targetWorkflows;

  @Override
  public void execute(DB db) throws Exception {
    this.db = db;
    this.migrationLog = db.getCollection("migrationLog");

    sourceTransitions = getOldCollection(db, "transitions");
    targetWorkflows = db.getCollection("editorWorkflows");

    log(LogLevel.INFO, "FormButtonsEditorWorkflows", "started");
    addWorkflowVariables(db);
    addTransitionConditions(db);
    log(LogLevel.INFO, "FormButtonsEditorWorkflows", "completed");
    
    clearFields();
  }
  
  private void clearFields() {
    this.userTaskIdToFormButtonVariableId.clear();
    this.transitionIdToVariable.clear();
    this.gatewayIdToTransitionIds.clear();
  }

  protected void addWorkflowVariables(DB db) {
    log(LogLevel.INFO, "addWorkflowVariables", "started");
    int count = 0;
    DBCollection sourceActivities  = getOldCollection(db, "activities");
    DBCursor gateways = sourceActivities.find(
      dbo("className", "com.zenretor.model.activities.ExclusiveGateway")
      .append("dctp", dbo("$ne", "auto")));
    gateways.snapshot();
    while (gateways.hasNext()) {
      BasicDBObject gateway = (BasicDBObject) gateways.next();
      
      ObjectId gatewayId = gateway.getObjectId("_id");
      expectFields(gateway, "human decision exclusive gateway "+gatewayId,
        "pr"
        );
      
      // A gateway with one outgoing old transition counts as a join and gets no button variable.
      if (!isSplit(gatewayId)) {
        log(LogLevel.INFO, "formButtonsEditorWorkflow", "skipped join", dbo("activityId", gatewayId));
        continue; // skip joins
      }

      ObjectId processId = gateway.getObjectId("pr");
      // The editor workflow is found by the old gateway's "pr", so both passes rely on editor ids
      // that match old ids as strings.
      BasicDBObject workflow = (BasicDBObject) targetWorkflows.findOne(dbo("_id", processId));
      if (workflow == null) {
        log(LogLevel.ERROR, "addWorkflowVariables", "Editor workflow not found for gateway", dbo("activityId", gatewayId));
        continue;
      }

      // addWorkflowVariable returns 1 when it saved the workflow and 0 otherwise, so the count is
      // the number of variables added.
      count += addWorkflowVariable(targetWorkflows, workflow, gatewayId.toString());
    }
    log(LogLevel.INFO, "addWorkflowVariables", "completed", dbo("variables", count));
  }
  
  protected boolean isSplit(ObjectId gatewayId) {
    // Counts old transitions whose "f" is the gateway, e.g. two outgoing edges give 2 > 1, so the
    // gateway splits.
    return sourceTransitions.count(dbo("f", gatewayId)) > 1;
  }

  /**
   * Returns 0 without recording anything in the shared maps when no user task leads into the
   * gateway, so the second pass never sees that gateway.
   */
  protected int addWorkflowVariable(DBCollection workflowsCollection, BasicDBObject workflow, String gatewayActivityId) {
    // Find preceding UserTask
    int count = 0;
    Set<BasicDBObject> precedingUserTasks = findPrecedingUserTask(workflow, gatewayActivityId.toString());
    if (!precedingUserTasks.isEmpty()) {
      // Compute list of option buttons.
      BasicDBList transitions = (BasicDBList) workflow.get("transitions");
      // The choice variable is built here, and this call also records the gateway's outgoing
      // transitions and their variable for addTransitionConditions.
      BasicDBObject buttonsVariable = extractGatewayTransitionsToButtonVariable(transitions, gatewayActivityId);
      buttonsVariable.put("debugButtons", true);
      buttonsVariable.put("debugExclusiveGatewayId", gatewayActivityId);
      String variableId = buttonsVariable.getString("id");

      // Add variable to workflow
      getOrAddList(workflow, "variables").add(buttonsVariable);

      // Create form button field
      BasicDBObject buttonsField = dbo(
        "id", new ObjectId().toString())
        .append("binding", dbo("expression", variableId))
        .append("asButtons", true);

      // Add form button to tasks
      for (BasicDBObject userTask : precedingUserTasks) {
        // Each task id ends up pointing to the last gateway it precedes.
        userTaskIdToFormButtonVariableId.put(userTask.getString("id"), variableId);

        BasicDBObject userTaskForm = getOrAddObject(userTask, "form");
        getOrAddList(userTaskForm, "fields").add(buttonsField);
        getOrAddList(buttonsVariable, "debugUserTasks").add(userTask.getString("id"));
      }
      
      // save writes the whole workflow document, carrying the new variable and every changed form
      // in one write.
      workflowsCollection.save(workflow);
      count++;
    }
    else {
      log(LogLevel.INFO, "FormButtonsEditorWorkflows", "No preceding user tasks for gateway", 
        dbo("gatewayActivityId", gatewayActivityId)
        .append("workflowId", workflow.getObjectId("_id"))
        );
    }
    return count;
  }
  
  protected void addTransitionConditions(DB db) {
    log(LogLevel.INFO, "addTransitionConditions", "started");
    // Each gateway loads and saves its workflow separately, so a workflow with several gateways is
    // rewritten once per gateway, and each read sees the earlier saves.
    for (String gatewayId : gatewayIdToTransitionIds.keySet()) {
      try {
        // Add transition condition to the gateway's outgoing editor transitions
        BasicDBObject workflow = (BasicDBObject) targetWorkflows.findOne(dbo("activities.id", gatewayId));
        if (workflow == null) {
          log(LogLevel.ERROR, "addTransitionConditions", "Editor workflow not found for activity", dbo("activityId", gatewayId));
          continue;
        }

        for (String transitionId : gatewayIdToTransitionIds.get(gatewayId)) {
          BasicDBObject transition = findTransition(workflow, transitionId);
          if (transition == null) {
            Object transitions = workflow.get("transitions");
            log(LogLevel.ERROR, "addTransitionConditions", "Transition not found in editor workflow",
              dbo("transitionId", transitionId)
                .append("gatewayId", gatewayId)
                .append("editorWorkflowId_", workflow.get("_id"))
                .append("editorWorkflowId", workflow.get("id"))
                .append("transitions", transitions != null ? transitions.toString() : null)
                .append("migration", this.getClass().getSimpleName()),
              workflow);
          } else {
            // This is the same object that was added to the workflow's variables, so the condition
            // uses the variable's real id and choice type.
            BasicDBObject buttonVariable = transitionIdToVariable.get(transitionId);
            // For transition "t1" and variable "v9" the condition reads: expression v9 equals
            // value t1 with the choice type. Transitions that got no option because they had no
            // label still receive a condition.
            BasicDBObject condition = dbo("type", "equals")
                .append("migration", "addTransitionConditions:160")
                .append("left", dbo("expression", buttonVariable.getString("id")))
                .append("right", dbo("value", transitionId).append("type", buttonVariable.get("type")));
            transition.put("condition", condition);
          }
        }
        targetWorkflows.save(workflow);
      }
      catch (IllegalStateException e) {
        log(LogLevel.ERROR, "addTransitionConditions", e.getMessage(), dbo("activityId", gatewayId));
      }
    }
  }

  @SuppressWarnings("unused")
  private boolean isIgnoredAndCondition(Object originalConditionObject) {
    if (!(originalConditionObject instanceof BasicDBObject))
      return false;
    BasicDBObject originalCondition = (BasicDBObject) originalConditionObject;
    if (!"and".equals(originalCondition.get("type")))
      return false;
    BasicDBList conditions = (BasicDBList) originalCondition.get("conditions");
    if (conditions != null && !conditions.isEmpty())
      return false;
    return true;
  }

  /**
   * Collects the "fromId" of every transition whose "toId" is the gateway, then keeps the
   * activities with one of those ids and type "userTask".
   */
  private Set<BasicDBObject> findPrecedingUserTask(BasicDBObject workflow, String toActivityId) {
    IllegalArgument.checkNotNull(workflow, "workflow");
    IllegalArgument.checkNotNull(toActivityId, "activityId");
    Set<String> precedingActivityIds = new HashSet<>();
    for (Object object : getList(workflow, "transitions")) {
      BasicDBObject transition = (BasicDBObject) object;
      if (toActivityId.equals(transition.getString("toId"))) {
        precedingActivityIds.add(transition.getString("fromId"));
      }
    }

    Set<BasicDBObject> precedingUserTasks = new HashSet<>();
    for (Object object : getList(workflow, "activities")) {
      BasicDBObject activity = (BasicDBObject) object;
      boolean precedingActivity = precedingActivityIds.contains(activity.getString("id"));
      boolean userTask = "userTask".equals(activity.getString("type"));
      if (precedingActivity && userTask) {
        precedingUserTasks.add(activity);
      }
    }
    return precedingUserTasks;
  }

  /**
   * Selects transitions whose "fromId" is the gateway, which are its outgoing edges. Each one's id
   * is recorded against the gateway and the variable, and an option is added labelled by "name",
   * or by "btn" if there is no "name". For example, t1 "Approve" and t2 "Reject" give the options
   * t1/Approve and t2/Reject.
   */
  private BasicDBObject extractGatewayTransitionsToButtonVariable(BasicDBList transitions, String gatewayActivityId) {
    BasicDBList choiceOptions = new BasicDBList();
    BasicDBObject choiceType = dbo("name", "choice").append("options", choiceOptions);
    String variableId = new ObjectId().toString();
    BasicDBObject variable = dbo("id", variableId).append("type", choiceType).append("isManualDecision", true);

    // Replacing the list means a gateway handled twice keeps only the transitions from its last
    // pass.
    gatewayIdToTransitionIds.put(gatewayActivityId, new ArrayList<String>());
    for (Object transitionObject : transitions) {
      BasicDBObject transition = (BasicDBObject) transitionObject;
      boolean transitionToGateway =
        (transition.containsField("fromId")) && transition.getString("fromId").equals(gatewayActivityId);
      if (transitionToGateway) {
        String transitionId = transition.getString("id");
        gatewayIdToTransitionIds.get(gatewayActivityId).add(transitionId);
        transitionIdToVariable.put(transitionId, variable);
        String buttonValue = null;
        if (transition.containsField("name"))
          buttonValue = transition.getString("name");
        else if (transition.containsField("btn"))
          buttonValue = transition.getString("btn");
        if (buttonValue != null) {
          BasicDBObject choiceOption = dbo("id", transitionId).append("name", buttonValue);
          choiceOptions.add(choiceOption);
        }
      }
    }

    return variable;
  }

}
