/*
 * Migration 69 gives the variable of type "caseId" in workflow definitions the fixed id "case",
 * and drops caseId values from workflow instances. For each definition that has a caseId-typed
 * variable, it first removes that variable and keeps its old id. It then rewrites references to
 * the old id in the name template, in activity fields, in transition conditions and in case
 * columns, and saves the document. Each document is handled on its own, so one that fails is
 * logged and left unchanged while the rest go on. Workflow instances are changed by a single
 * update that pulls their caseId variable instances.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The descriptor gives this migration its version number, 69.
 */
@MigrationDescriptor(version=69)
public class Migration_069_CaseVarIds extends DefaultMigration {
  
  /**
   * Passed as the last argument of the inherited update call and kept false here.
   */
  private static final boolean DEBUG = false;
  /**
   * Fixed id that every rewritten reference takes in place of a workflow's old caseId variable id.
   */
  public static final String NEW_CASE_VARIABLE_ID = "case";
  
  @Override
  public void execute(DB db) throws Exception {
    // The three definition collections share one conversion, and instances are handled separately
    // by a pull.
    convertCaseIdInWorkflow(db.getCollection("editorWorkflows"));
    convertCaseIdInWorkflow(db.getCollection("templates"));
    convertCaseIdInWorkflow(db.getCollection("workflows"));
    removeCaseIdInWorkflowInstance(db.getCollection("workflowInstances"));
  }

  private void convertCaseIdInWorkflow(DBCollection workflows) {
    // Matches documents whose variables array holds an element with type.name equal to "caseId".
    BasicDBObject query = new Query().equal("variables.type.name", "caseId").get();
    // snapshot() keeps a document from being returned twice by the cursor while saves inside the
    // loop change documents.
    DBCursor workflowCursor = workflows.find(query).snapshot();
    while (workflowCursor.hasNext()) {
      // The outer catch covers failures of next() or the cast, where no _id is known yet; either
      // way the loop moves on to the next document.
      try {
        BasicDBObject workflow = (BasicDBObject) workflowCursor.next();
        try {
          // Must run first, because it removes the caseId variable and returns the old id that
          // every later step searches for.
          String oldCaseVariableId = replaceCaseVariableIdInVariables(workflow);
          replaceCaseVariableIdInWorkflow(workflow, oldCaseVariableId);
          replaceCaseVariableIdInActivities(workflow, oldCaseVariableId);
          replaceCaseVariableIdInTransitions(workflow, oldCaseVariableId);
          replaceCaseVariableIdInCaseColumns(workflow, oldCaseVariableId);
          // Writes the whole modified document back, so every rewrite above reaches the database
          // in one save.
          workflows.save(workflow);
        } catch (Exception e) {
          log.error("Error migrating "+workflows.getName()+" "+workflow.get("_id")+" : "+e.getMessage(), e);
        }
      } catch (Exception e) {
        log.error("Error migrating : "+e.getMessage(), e);
      }
    }
  }

  private void replaceCaseVariableIdInWorkflow(BasicDBObject workflow, String oldCaseVariableId) {
    replaceCaseVariableIdInTextTemplate(workflow, "nameTemplate", oldCaseVariableId);
  }

  private void removeCaseIdInWorkflowInstance(DBCollection workflowInstances) {
    // Only instances that still hold a caseId variable instance are touched.
    BasicDBObject query = new Query().equal("variableInstances.type.name", "caseId").get();
    // The pull filter is applied to elements of variableInstances, so instances keep their other
    // variables.
    BasicDBObject update = new Update()
      .pull("variableInstances", new Query().equal("type.name", "caseId").get())
      .get();
    update(workflowInstances, query, update, true, DEBUG);
  }

  private void replaceCaseVariableIdInCaseColumns(BasicDBObject workflow, String oldCaseVariableId) {
    // Walks an explicit iterator so columns can be dropped during the loop.
    Iterator<BasicDBObject> caseColumns = BasicQueryUtil.getObjectList(workflow, "caseColumns").iterator();
    while (caseColumns.hasNext()) {
      BasicDBObject caseColumn = caseColumns.next();
      BasicDBObject binding = (BasicDBObject) caseColumn.get("binding");
      // A column bound to exactly the old id is removed, while one bound to a path under it is
      // rewritten; with old id "c1", "c1" is dropped and "c1.name" becomes "case.name".
      if (isPlainCaseBinding(binding, oldCaseVariableId)) {
        caseColumns.remove();
      } else {
        replaceCaseVariableIdInBinding(binding, oldCaseVariableId);
      }
    }
  }

  private boolean isPlainCaseBinding(BasicDBObject binding, String oldCaseVariableId) {
    // A missing binding or expression yields null, and equals(null) is false, so such columns are
    // kept.
    String expression = binding!=null ? (String) binding.get("expression") : null;
    return oldCaseVariableId.equals(expression);
  }

  private void replaceCaseVariableIdInTransitions(BasicDBObject workflow, String oldCaseVariableId) {
    for (BasicDBObject transition: BasicQueryUtil.getObjectList(workflow, "transitions")) {
      BasicDBObject condition = (BasicDBObject) transition.get("condition");
      replaceCaseVariableIdInCondition(condition, oldCaseVariableId);
    }
  }

  private void replaceCaseVariableIdInCondition(BasicDBObject condition, String oldCaseVariableId) {
    if (condition != null) {
      String conditionType = (String) condition.get("type");
      // Recursing into nested "conditions" reaches compound conditions at any depth before this
      // condition's own operands are handled.
      for (BasicDBObject nestedCondition : BasicQueryUtil.getObjectList(condition, "conditions")) {
        replaceCaseVariableIdInCondition(nestedCondition, oldCaseVariableId);
      }
      
      // Both operands are bindings, so each one gets the same expression rewrite.
      BasicDBObject left = (BasicDBObject) condition.get("left");
      replaceCaseVariableIdInBinding(left, oldCaseVariableId);
      
      BasicDBObject right = (BasicDBObject) condition.get("right");
      replaceCaseVariableIdInBinding(right, oldCaseVariableId);
    }
  }

  /**
   * Returns the id of the first caseId-typed variable whose id is not already "case" and removes
   * that variable; one already named "case" is kept and the search goes on; null when none is
   * found.
   */
  private String replaceCaseVariableIdInVariables(BasicDBObject workflow) {
    Iterator<BasicDBObject> variables = BasicQueryUtil.getObjectList(workflow, "variables").iterator();
    while (variables.hasNext()) {
      BasicDBObject variable = variables.next();
      BasicDBObject type = variable!=null ? (BasicDBObject) variable.get("type") : null;
      String typeName = type!=null ? (String) type.get("name") : null;
      if ("caseId".equals(typeName)) {
        // Example: {id:"c1", type:{name:"caseId"}} is removed and "c1" is returned.
        String oldCaseVariableId = (String) variable.get("id");
        if (!NEW_CASE_VARIABLE_ID.equals(oldCaseVariableId)) {
          variables.remove();
          return oldCaseVariableId;
        }
      }
    }
    return null;
  }

  private void replaceCaseVariableIdInActivities(BasicDBObject workflow, String oldCaseVariableId) {
    // Dispatches on activity type; activities of any type not listed below are left unchanged.
    for (BasicDBObject activity: BasicQueryUtil.getObjectList(workflow, "activities")) {
      String activityType = (String) activity.get("type");
      if ("userTask".equals(activityType)) {
        BasicDBObject form = (BasicDBObject) activity.get("form");
        // Each form field carries one binding, which is rewritten in place.
        for (BasicDBObject field: BasicQueryUtil.getObjectList(form, "fields")) {
          BasicDBObject binding = (BasicDBObject) field.get("binding");
          replaceCaseVariableIdInBinding(binding, oldCaseVariableId);
        }
        replaceCaseVariableIdInTextTemplate(activity, "taskName", oldCaseVariableId);
      
      } else if ("emailTask".equals(activityType)) {
        // Recipient fields are lists of bindings, while subject, body and sender name below are
        // text templates.
        replaceCaseVariableIdInBindings(activity, "toUserIds", oldCaseVariableId);
        replaceCaseVariableIdInBindings(activity, "ccUserIds", oldCaseVariableId);
        replaceCaseVariableIdInBindings(activity, "bccUserIds", oldCaseVariableId);
        replaceCaseVariableIdInBindings(activity, "replyToUserIds", oldCaseVariableId);
        
        replaceCaseVariableIdInBindings(activity, "toEmailAddresses", oldCaseVariableId);
        replaceCaseVariableIdInBindings(activity, "ccEmailAddresses", oldCaseVariableId);
        replaceCaseVariableIdInBindings(activity, "bccEmailAddresses", oldCaseVariableId);
        replaceCaseVariableIdInBindings(activity, "replyToEmailAddresses", oldCaseVariableId);
        
        replaceCaseVariableIdInTextTemplate(activity, "subject", oldCaseVariableId);
        replaceCaseVariableIdInTextTemplate(activity, "bodyText", oldCaseVariableId);
        replaceCaseVariableIdInTextTemplate(activity, "senderName", oldCaseVariableId);
      
      } else if ("productSubProcess".equals(activityType)) {
        // Sub-process, rule task and sheet-row inputs all share the same map-of-bindings shape.
        replaceCaseVariableIdInInputs(activity, oldCaseVariableId);
      
      } else if ("dataMapper".equals(activityType)) {
        // Only the left side of each mapping is rewritten.
        for (BasicDBObject mapping: BasicQueryUtil.getObjectList(activity, "mappings")) {
          BasicDBObject left = (BasicDBObject) mapping.get("left");
          replaceCaseVariableIdInBinding(left, oldCaseVariableId);
        }
      } else if ("dmnRuleTask".equals(activityType)) {
        replaceCaseVariableIdInInputs(activity, oldCaseVariableId);
        
      } else if ("googleDriveFileUpload".equals(activityType)) {
        replaceCaseVariableIdInTextTemplate(activity, "folderNameTemplate", oldCaseVariableId);
      
      } else if ("googleDriveAddRow".equals(activityType)) {
        replaceCaseVariableIdInInputs(activity, oldCaseVariableId);
      
      } else if ("googleAddCalendarEvent".equals(activityType)) {
        // These three fields each hold a single binding, unlike the attendee lists.
        replaceCaseVariableIdInBinding(activity, "eventSummary", oldCaseVariableId);
        replaceCaseVariableIdInBinding(activity, "startDate", oldCaseVariableId);
        replaceCaseVariableIdInBinding(activity, "endDate", oldCaseVariableId);
        replaceCaseVariableIdInBindings(activity, "attendeeUserIds", oldCaseVariableId);
        replaceCaseVariableIdInBindings(activity, "attendeeEmailAddresses", oldCaseVariableId);
      
      } else if ("boxFileUpload".equals(activityType)) {
        replaceCaseVariableIdInTextTemplate(activity, "folderNameTemplate", oldCaseVariableId);
      
      } else if ("scriptTask".equals(activityType)) {
        replaceCaseVariableIdInScriptMappings(activity, oldCaseVariableId);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void replaceCaseVariableIdInScriptMappings(BasicDBObject activity, String oldCaseVariableId) {
    BasicDBObject script = (BasicDBObject) activity.get("script");
    // Maps script names to variable ids.
    Map<String,String> mappings = script!=null ? (Map<String,String>) script.get("mappings") : null;
    if (mappings!=null) {
      for (String scriptName: mappings.keySet()) {
        if (oldCaseVariableId.equals(mappings.get(scriptName))) {
          // Replacing the value of an existing key is not a structural change, so it is allowed
          // while iterating keySet.
          mappings.put(scriptName, NEW_CASE_VARIABLE_ID);
        }
      }
    }
  }

  private void replaceCaseVariableIdInBindings(BasicDBObject activity, String field, String oldCaseVariableId) {
    for (BasicDBObject userIdBindings: BasicQueryUtil.getObjectList(activity, field)) {
      replaceCaseVariableIdInBinding(userIdBindings, oldCaseVariableId);
    }
  }

  @SuppressWarnings("unchecked")
  private void replaceCaseVariableIdInInputs(BasicDBObject activity, String oldCaseVariableId) {
    // Inputs are keyed by input name, and only the binding in each value is examined.
    Map<String,BasicDBObject> inputs = (Map<String,BasicDBObject>) activity.get("inputs");
    if (inputs != null) {
      for (BasicDBObject input: inputs.values()) {
        BasicDBObject binding = (BasicDBObject) input.get("binding");
        replaceCaseVariableIdInBinding(binding, oldCaseVariableId);
      }
    }
  }

  private void replaceCaseVariableIdInTextTemplate(BasicDBObject object, String field, String oldCaseVariableId) {
    // A null object, a missing field or a null old id leaves the template as it is.
    String template = object!=null ? (String) object.get(field) : null;
    if (template!=null && oldCaseVariableId!=null) {
      // Only the whole id matches, followed by ".", a space or "}}", so "{{c12}}" does not match
      // the old id "c1".
      String newTemplate = template.replaceAll("\\{\\{"+Pattern.quote(oldCaseVariableId)+"(?=[.\\s}])", "{{"+NEW_CASE_VARIABLE_ID);
      // The field is written back only when the text actually changed.
      if (!newTemplate.equals(template)) {
        object.put(field, newTemplate);
      }
    }
  }

  private void replaceCaseVariableIdInBinding(BasicDBObject object, String fieldName, String oldCaseVariableId) {
    // A null object or missing field passes a null binding, which the overload below ignores.
    BasicDBObject binding = object!=null ? (BasicDBObject) object.get(fieldName) : null;
    replaceCaseVariableIdInBinding(binding, oldCaseVariableId);
  }

  private void replaceCaseVariableIdInBinding(BasicDBObject binding, String oldCaseVariableId) {
    String expression = binding!=null ? (String) binding.get("expression") : null;
    // Like the template rewrite, only the whole id or the id followed by "." matches, so "c12.x"
    // does not match the old id "c1".
    if (   expression!=null
        && oldCaseVariableId!=null
        && (expression.equals(oldCaseVariableId) || expression.startsWith(oldCaseVariableId+"."))
        ) {
      // Keeps whatever follows the old id: "c1.address" becomes "case" + ".address" =
      // "case.address", and "c1" becomes "case".
      String newExpression = NEW_CASE_VARIABLE_ID+expression.substring(oldCaseVariableId.length());
      binding.put("expression", newExpression);
    }
  }
}
