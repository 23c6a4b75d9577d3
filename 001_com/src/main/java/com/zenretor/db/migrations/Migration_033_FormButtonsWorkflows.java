/*
 * Turns workflows whose exclusive gateways wait for a human choice into a button model, where a
 * choice variable drives the branch. For each workflow with an exclusive gateway,
 * addWorkflowVariables builds a choice variable for every human-decided gateway with two or more
 * outgoing transitions and preceding user tasks, and adds a button field to those tasks' forms.
 * addVariableInstances then reads button values from old events and pushes a value for each
 * variable into every instance of the workflow. Last, addTransitionConditions puts an equals
 * condition on each outgoing transition. The per-workflow maps are shared by these steps and
 * cleared before each workflow.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MigrationDescriptor(version = 33)
public class Migration_033_FormButtonsWorkflows extends MigrationZenretor3 {

  private static final Logger log = LoggerFactory.getLogger(Migration_033_FormButtonsWorkflows.class);

  /**
   * Keyed by generated variable id; filled by addWorkflowVariable and iterated by
   * addVariableInstances.
   */
  protected Map<String, BasicDBObject> variablesById = new HashMap<>();
  /**
   * Maps each user task that feeds a gateway to that gateway's variable, so findButtonValue can
   * match activity instances to variables.
   */
  protected Map<String, String> userTaskIdToVariableId = new HashMap<>();
  protected Map<String, String> transitionIdToVariableId = new HashMap<>();
  /**
   * Holds the button label of each outgoing transition that had a name or btn; a transition with
   * neither has no entry here.
   */
  protected Map<String, String> transitionIdToButton = new HashMap<>();

  /**
   * Filled while building variables; addTransitionConditions reads it to find which transitions
   * get a condition.
   */
  protected Map<String, Set<String>> gatewayIdToTransitionIds = new HashMap<>();

  /**
   * Workflow being migrated; every helper reads and mutates this document, and it is saved back
   * whole.
   */
  private BasicDBObject executableWorkflow;
  private ObjectId workflowId;

  protected DBCollection targetWorkflows; // varies between workflows and templates
  private DBCollection targetWorkflowInstances; // depends on if it is a workflow or template migration


  @Override
  public void execute(DB db) throws Exception {
    // The getters below read db, so it must be set before they are called.
    this.db = db;
    this.migrationLog = db.getCollection("migrationLog");

    this.targetWorkflows = getTargetWorkflowsCollection();
    this.targetWorkflowInstances = getTargetWorkflowInstanceCollection();

    // Optimizing: Query for all workflows which contain an exclusive gateway
    BasicDBObject query = dbo("activities.type", "exclusiveGateway");
    DBCursor executableWorkflows = targetWorkflows.find(query);
    // Snapshot mode keeps the cursor from returning a workflow again after it is saved during
    // iteration.
    executableWorkflows.snapshot();
    log(LogLevel.INFO, "FormButtonsWorkflows", "before start", dbo("workflows", targetWorkflows.count(query)));

    // Starts at 1 so the started log numbers workflows from 1; after the loop it equals the
    // processed count plus one.
    int count = 1;
    while (executableWorkflows.hasNext()) {
      // Maps must be emptied per workflow, or ids from the previous workflow would leak into
      // instances and conditions of this one.
      clearFields();
      executableWorkflow = (BasicDBObject) executableWorkflows.next();
      workflowId = executableWorkflow.getObjectId("_id");
      log(LogLevel.INFO, "FormButtonsWorkflows", "started", dbo("workflowId", workflowId).append("count", count));

      // Instances and conditions are only written when at least one button field was added.
      if (addWorkflowVariables(db)) {
        addVariableInstances(db);
        addTransitionConditions();
      }

      count++;
    }

    log(LogLevel.INFO, "FormButtonsWorkflows", "completed", dbo("count", count));
    clearFields();
  }

  /**
   * Subclasses can point these at other collections; addVariableInstances skips instances when
   * this returns null.
   */
  public DBCollection getTargetWorkflowInstanceCollection() {
    return db.getCollection("workflowInstances");
  }

  public DBCollection getTargetWorkflowsCollection() {
    return db.getCollection("workflows");
  }

  private void clearFields() {
    variablesById.clear();
    userTaskIdToVariableId.clear();
    transitionIdToButton.clear();
    transitionIdToVariableId.clear();
    gatewayIdToTransitionIds.clear();
  }

  protected boolean addWorkflowVariables(DB db) {
    int count = 0;

    for (Object activityObject : getList(executableWorkflow, "activities")) {
      BasicDBObject activity = (BasicDBObject) activityObject;
      // A missing dctp counts as human, since only the literal "auto" excludes the gateway.
      boolean humanDecisionGateway = "exclusiveGateway".equals(activity.getString("type")) && !"auto".equals(activity.getString("dctp"));
      // dctp is dropped from every activity, but this only persists if the workflow is saved
      // later.
      activity.remove("dctp");
      boolean isSplit = isSplit(activity); // a gateway with at least 2 outgoing transitions

      if (humanDecisionGateway && isSplit) {
        count += addWorkflowVariable(activity.getString("id"));
      }
    }

    log(LogLevel.INFO, "addWorkflowVariables", "completed", dbo("form buttons", count));
    // True only when some user task received a button field.
    return count > 0;
  }

  /**
   * Counts transitions whose fromId is this gateway and returns as soon as a second is seen; with
   * g→a and g→b it returns true on g→b.
   */
  protected boolean isSplit(BasicDBObject activity) {
    String gatewateActivityId = activity.getString("id");

    int count = 0;
    for (BasicDBObject transition : getObjectList(executableWorkflow, "transitions")) {
      if (transition.containsField("fromId") && gatewateActivityId.equals(transition.getString("fromId"))) {
        count++;
        if (count > 1) {
          return true;
        }
      }
    }

    // Reached only when fewer than two matched, so this yields false.
    return count > 1;
  }

  /**
   * Returns the number of user tasks given the button field; with no preceding user task nothing
   * is created or saved and zero is returned.
   */
  protected int addWorkflowVariable(String gatewayActivityId) {
    int count = 0;
    Set<BasicDBObject> precedingUserTasks = findPrecedingUserTask(executableWorkflow, gatewayActivityId.toString());
    if (!precedingUserTasks.isEmpty()) {
      BasicDBList transitions = (BasicDBList) executableWorkflow.get("transitions");
      BasicDBObject buttonsVariable = extractGatewayTransitionsToButtonVariable(transitions, gatewayActivityId);
      String variableId = buttonsVariable.getString("id");
      variablesById.put(variableId, buttonsVariable);
      getOrAddList(executableWorkflow, "variables").add(buttonsVariable);

      // One field object, with one id, is shared by all preceding tasks, each bound to the same
      // variable.
      BasicDBObject buttonsField = dbo("id", new ObjectId().toString())
          .append("binding", dbo("expression", variableId))
          .append("asButtons", true);

      for (BasicDBObject userTask : precedingUserTasks) {
        userTaskIdToVariableId.put(userTask.getString("id"), variableId);
        BasicDBObject userTaskForm = getOrAddObject(userTask, "form");
        getOrAddList(userTaskForm, "fields").add(buttonsField);
        count++;
      }

      // The whole workflow is saved after each gateway, carrying the new variable and form fields.
      targetWorkflows.save(executableWorkflow);
    }

    return count;
  }

  private void addVariableInstances(DB db) {
    if (targetWorkflowInstances != null) {
      int count = 0;

      try {
        // Button values are loaded once per workflow and reused for all of its instances.
        Map<String, String> buttonValues = activityInstanceToButtonValue(db);

        DBCursor workflowInstances = targetWorkflowInstances.find(dbo("workflowId", workflowId));
        workflowInstances.snapshot();
        while (workflowInstances.hasNext()) {
          BasicDBObject workflowInstance = (BasicDBObject) workflowInstances.next();
          ObjectId workflowInstanceId = workflowInstance.getObjectId("_id");

          // loop over all workflow variables
          // find the value of the variable by looking at all user tasks that belong to it
          for (String variableId : variablesById.keySet()) {
            BasicDBObject buttonVariable = variablesById.get(variableId);
            BasicDBObject decisionChoiceType = (BasicDBObject) buttonVariable.get("type");
            BasicDBObject variableInstance = dbo("variableId", variableId).append("type", decisionChoiceType);

            // get activityInstances of this workflowInstance
            List<BasicDBObject> activityInstances = getObjectList(workflowInstance, "activityInstances");
            String buttonValue = findButtonValue(variableId, activityInstances, buttonValues);
            if (buttonValue != null) {
              String optionId = getOptionIdForValue(decisionChoiceType, buttonValue);
              variableInstance.append("value", optionId);
            }

            // One push per variable and instance, even when no value was found; the value key is
            // absent when no button or matching option exists.
            targetWorkflowInstances.update(dbo("_id", workflowInstanceId), dbo("$push", dbo("variableInstances", variableInstance)));
            count++;
          }
        }
      } catch (Exception e) {
        // Any failure stops instance processing for this workflow only; the count logged below
        // covers pushes done before it.
        log(LogLevel.ERROR, "addVariableInstances",  null, dbo("workflowId", workflowId), null, e);
      }

      log(LogLevel.INFO, "addVariableInstances", "completed", dbo("variable instances", count));
    }
  }

  /**
   * Uses the first activity instance whose activity maps to this variable and returns its button
   * value, even if that is null.
   */
  protected String findButtonValue(String buttonVariableId, List<BasicDBObject> activityInstances, Map<String,String> buttonValues) {
    for (BasicDBObject activityInstance : activityInstances) {

      String userTaskId = activityInstance.getString("activityId");
      boolean userTaskMatchesVariableId = buttonVariableId.equals(userTaskIdToVariableId.get(userTaskId));

      if (userTaskMatchesVariableId) {
        String buttonValue = buttonValues.get(activityInstance.getString("id"));
        return buttonValue;
      }
    }

    return null;
  }

  /**
   * Options are created with id equal to name, so the result equals the value; "Approve" matches
   * {id:"Approve", name:"Approve"} and returns "Approve".
   */
  protected String getOptionIdForValue(BasicDBObject choiceType, String buttonValue) {
    List<BasicDBObject> options = (List<BasicDBObject>) choiceType.get("options");
    if (options != null) {
      for (BasicDBObject option : options) {
        if (buttonValue.equals(option.getString("name"))) {
          return option.getString("id");
        }
      }
    }
    return null;
  }

  /**
   * Reads old events of the workflow's organization that carry a form button and maps the event's
   * t (activity instance id) to f.b.
   */
  private Map<String, String> activityInstanceToButtonValue(DB db) {
    DBCollection sourceEvents = getOldCollection(db, "events");

    Map<String, String> results = new HashMap<>();

    DBCursor events = sourceEvents.find(dbo("f.b", dbo("$exists", true)).append("oz", executableWorkflow.getObjectId("organizationId")));
    events.snapshot();
    while (events.hasNext()) {
      BasicDBObject event = (BasicDBObject) events.next();
      Object eventId = event.get("_id");
      expectFields(event, "event with button value " + eventId, "f", "t");

      String activityInstanceId = event.getString("t");
      // Events without an activity instance cannot be matched and are skipped.
      if (activityInstanceId == null) {
        continue;
      }

      BasicDBObject form = (BasicDBObject) event.get("f");
      expectFields(form, "form in event " + eventId, "b");
      String buttonValue = form.getString("b");
      if (buttonValue != null) {
        // When several events share an activity instance, the last one in cursor order wins.
        results.put(activityInstanceId, buttonValue);
      }
    }

    return results;
  }

  // adds a condition on the button variable to each outgoing transition of the collected gateways
  protected void addTransitionConditions() {
    for (String gatewayId : gatewayIdToTransitionIds.keySet()) {
      try {
        // Only gateways with at least two collected transitions get conditions.
        if ((gatewayIdToTransitionIds.containsKey(gatewayId)) && gatewayIdToTransitionIds.get(gatewayId).size()>=2) {

          for (String transitionId : gatewayIdToTransitionIds.get(gatewayId)) {
            BasicDBObject transition = findTransition(executableWorkflow, transitionId);
            if (transition!=null) {
              // For transition t1 with button "Approve" under variable v this gives
              // {type:"equals", left:{expression:v}, right:{value:"Approve"}}.
              BasicDBObject condition = dbo("type", "equals")
                  .append("left", dbo("expression", transitionIdToVariableId.get(transitionId)))
                  .append("right", dbo("value", transitionIdToButton.get(transitionId)));
              transition.put("condition", condition);
            } else {
              Object transitions = executableWorkflow.get("transitions");
              log(LogLevel.ERROR, "addTransitionConditions", "Transition not found in workflow (process definition)",
                  dbo("transitionId", transitionId)
                      .append("gatewayId", gatewayId)
                      .append("workflowId_", executableWorkflow.get("_id"))
                      .append("workflowId", executableWorkflow.get("id"))
                      .append("transitions", transitions!=null ? transitions.toString() : null)
                      .append("migration", getClass().getSimpleName()), executableWorkflow);
            }


            // Saved after each transition, so conditions already set persist even if a later one
            // is missing.
            targetWorkflows.save(executableWorkflow);
          }
        }
      } catch (IllegalStateException e) {
        // An IllegalStateException is logged for its gateway and the loop moves on to the next
        // gateway.
        log(LogLevel.ERROR, "addTransitionConditions", e.getMessage(), dbo("activityId", gatewayId));
      }
    }
  }

  // retrieve preceding user tasks for an activiy
  private Set<BasicDBObject> findPrecedingUserTask(BasicDBObject workflow, String toActivityId) {
    IllegalArgument.checkNotNull(workflow, "workflow");
    IllegalArgument.checkNotNull(toActivityId, "activityId");

    // First pass collects the sources of transitions ending at the activity; the second keeps only
    // activities of type userTask with those ids.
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

  /*
   * given a list of transitions (executableWorkflow) and a gatewayid,
   * this method collects the outgoing transitions of the gateway into a choice variable with one option per button value
   */
  private BasicDBObject extractGatewayTransitionsToButtonVariable(BasicDBList transitions, String gatewayActivityId) {
    BasicDBList choiceOptions = new BasicDBList();
    BasicDBObject choiceType = dbo("name", "choice").append("options", choiceOptions);
    // Each gateway gets a freshly generated id, so rerunning on the same workflow creates a new,
    // separate variable.
    String variableId = new ObjectId().toString();
    BasicDBObject variable = dbo("id", variableId).append("type", choiceType).append("isManualDecision", true);

    for (Object transitionObject : transitions) {
      BasicDBObject transition = (BasicDBObject) transitionObject;

      // Selects transitions leaving the gateway, i.e. whose fromId is the gateway.
      boolean transitionToGateway = transition.containsField("fromId") && transition.getString("fromId").equals(gatewayActivityId);
      if (!transitionToGateway) {
        continue;
      }

      if(!gatewayIdToTransitionIds.containsKey(gatewayActivityId)) {
        gatewayIdToTransitionIds.put(gatewayActivityId, new HashSet<String>());
      }

      // Every outgoing transition is recorded against the gateway and variable, even one that
      // yields no button option.
      String transitionId = transition.getString("id");
      gatewayIdToTransitionIds.get(gatewayActivityId).add(transitionId);
      transitionIdToVariableId.put(transitionId, variableId);

      // name takes precedence over btn; a transition with neither adds no option and no button
      // entry.
      String buttonValue = null;
      if (transition.containsField("name")) {
        buttonValue = transition.getString("name");
      } else if (transition.containsField("btn")) {
        buttonValue = transition.getString("btn");
      }

      if (buttonValue!=null) {
        // Option id and name are both the button label, which getOptionIdForValue relies on.
        BasicDBObject choiceOption = dbo("id", buttonValue).append("name", buttonValue);
        transitionIdToButton.put(transitionId, buttonValue);
        choiceOptions.add(choiceOption);
      }
    }

    return variable;
  }

}
