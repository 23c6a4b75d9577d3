/*
 * Moves process definitions from the old collections into the editorWorkflows collection, one
 * document per process keyed by the old process _id, and folds each process's variables,
 * activities, transitions and forms into it as embedded lists. execute runs the steps in a fixed
 * order: processes are inserted first, because every later step finds its workflow with a findOne
 * on that _id, appends to one of its lists and saves it back. The process ids gathered in the
 * first step limit which forms get attached. Collection handles and the per-kind totals sit in
 * fields shared by all steps, and clearFields empties two inherited collections once the run ends.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.IllegalArgument;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MigrationDescriptor(version = 27)
public class Migration_027_EditorWorkflows extends MigrationZenretor3 {

  private static final Logger log = LoggerFactory.getLogger(Migration_027_EditorWorkflows.class);
  
  /**
   * Set in migrateProcesses before any process is converted; convertProcess reads it to resolve
   * each process's case column ids.
   */
  private DBCollection sourceCaseColumns;
  private DBCollection sourceProcessesInstances;
  /**
   * Holds the converted workflows; later steps read a workflow, append to it and save it, so its
   * documents change throughout the run.
   */
  private DBCollection targetWorkflows;

  /**
   * Totals for the whole run, printed in each step's completion log next to that step's local
   * skipped count.
   */
  int activitiesCount = 0;
  int formsCount = 0;
  int processesCount = 0;
  int transitionsCount = 0;
  int variablesCount = 0;

  @Override
  public void execute(DB db) throws Exception {
    
    this.db = db;
    migrationLog = db.getCollection("migrationLog");
    // convertTrigger reads this inherited handle to find trigger forms, so it has to be assigned
    // before migrateProcesses runs.
    sourceForms = getOldCollection(db, "forms");
    sourceProcessesInstances = getOldCollection(db, "processInstances");
    targetWorkflows = db.getCollection("editorWorkflows");
    
    // The returned ids are the _id values of every process inserted into editorWorkflows;
    // migrateForms ignores forms pointing at any other process.
    Set<ObjectId> processIds = migrateProcesses(db);
    migrateVariables(db);
    migrateActivities(db);
    migrateTransitions(db);
    migrateForms(db, processIds);
    
    clearFields();
  }

  private void clearFields() {
    variableTypes.clear();
    workflowVariableIds.clear();
  }
  
  /**
   * Each template goes through the same conversion as a process, then convertTemplate marks it,
   * and the result is inserted as a new workflow document.
   */
  private void migrateTemplates(DB db) {
    log(LogLevel.INFO, "migrateTemplates", "started");
    DBCollection sourceTemplates = getOldCollection(db, "templates");
    DBCursor templates  = sourceTemplates.find();
    // Snapshot mode keeps the cursor from returning a document twice while the run writes to the
    // database.
    templates.snapshot();
    while (templates.hasNext()) {
      BasicDBObject template = (BasicDBObject)templates.next();
      
      if (log.isDebugEnabled()) {
        log.debug("  template = "+template);
      }
      
      convertProcess(template);
      convertTemplate(template);
      
      if (log.isDebugEnabled()) {
        log.debug("  template \u2192 "+template);
      }

      targetWorkflows.insert(template);
    }
  }
  
  private Set<ObjectId> migrateProcesses(DB db) {
    Set<ObjectId> processIds = new HashSet<>();
    log(LogLevel.INFO, "migrateProcesses", "started");
    // Must be assigned before the loop below, since convertProcess looks up case columns through
    // it.
    sourceCaseColumns = getOldCollection(db, "caseColumns");
    DBCollection sourceProcesses = getOldCollection(db, "processes");
    log.info("  old process collection size = "+sourceProcesses.count());
    DBCursor processes = sourceProcesses.find();
    processes.snapshot();
    while (processes.hasNext()) {
      BasicDBObject process = (BasicDBObject)processes.next();
      ObjectId processId = process.getObjectId("_id");
      log.info("  converting process = "+processId);
      processIds.add(processId);
      
      // Conversion happens in place, so the inserted document keeps the old _id and later steps
      // can find it by process id.
      convertProcess(process);

      // Stamped with the time of conversion, on the workflow itself.
      process.put("migrated", new Date());
      
      if (log.isDebugEnabled()) {
        log.debug("  process \u2192 "+process);
      }
    
      targetWorkflows.insert(process);
      
      processesCount++;
    }
    log(LogLevel.INFO, "migrateProcesses", "completed", dbo("processes", processesCount));
    log.info("  target process collection size = "+targetWorkflows.count());
    
    return processIds;
  }
  
  private void convertProcess(BasicDBObject process) {
    IllegalArgument.checkNotNull(process, "process");
    // Read before the try block so the catch can still report which process failed.
    ObjectId processId = process.getObjectId("_id");
    try {
      IllegalArgument.checkNotNull(process, "process");
      // Runs before the renames because its error log still reads the short "oz" key, which is
      // renamed to organizationId a few lines below.
      convertTrigger(process);
      removeFields(process, "dis", "language", "me", "pr");

      renameField(process, "cat", "category");
      renameField(process, "ch", "changed");
      renameField(process, "ds", "description");
      renameField(process, "lu", "lastUpdated");
      renameField(process, "lv", "latestVersion");
      renameField(process, "n", "name");
      renameField(process, "nl", "nameLower");
      renameField(process, "nt", "nameTemplate");
      renameField(process, "o", "ownerId");
      renameField(process, "oz", "organizationId");
      renameField(process, "tpl", "template");
      renameField(process, "tplid", "templateId");
      
      convertDiagram(process);
      // Each entry of "cco" is a case column id; the column is rebuilt only when its stored
      // binding names a variable under "v", otherwise it is dropped without being added.
      for (Object caseColumnObject: getList(process, "cco")) {
        ObjectId caseColumnId = (ObjectId) caseColumnObject;
        BasicDBObject sourceCaseColumn = (BasicDBObject) sourceCaseColumns.findOne(dbo("_id", caseColumnId));
        expectFields(sourceCaseColumn, "binding in case column "+caseColumnId, "b");
        if (sourceCaseColumn!=null && sourceCaseColumn.containsField("b") && sourceCaseColumn.get("b")!=null) {
          BasicDBObject binding = (BasicDBObject) sourceCaseColumn.get("b");
          expectFields(binding, "variable in binding for case column "+caseColumnId, "v");
          ObjectId variableId = binding.getObjectId("v");
          if (variableId!=null) {
            // A fresh ObjectId string is used as the id, so the new column does not reuse the old
            // case column _id and a second run gives different ids.
            BasicDBObject caseColumn = dbo("id", new ObjectId().toString());
            convertVariableBinding(binding);
            caseColumn.put("binding", binding);
            if (sourceCaseColumn.containsField("h")) {
              caseColumn.put("hidden", sourceCaseColumn.get("h"));
            }
            if (sourceCaseColumn.containsField("n")) {
              caseColumn.put("name", sourceCaseColumn.get("n"));
            }
            // Columns are appended in the order of the "cco" list, so the old column order carries
            // over.
            getOrAddList(process, "caseColumns").add(caseColumn);
          }
        }
      }
      removeFields(process, "cco");

      renameField(process, "c", "nextCaseNumber");
      
      convertAccessControlList(process, dbo("processId", processId));
    } catch (Exception e) {
      // The exception is logged and not rethrown, so migrateProcesses still inserts the process as
      // far as conversion got.
      log(LogLevel.ERROR, "convertProcess", e.toString(), dbo("processId", processId), process, e);
    }
  }

  protected void convertTrigger(BasicDBObject process) {
    if (process.containsField("tr")) {
      // The base conversion leaves a "trigger" sub-document on the process, which is read right
      // after.
      super.convertTrigger("process", process);
      BasicDBObject trigger = (BasicDBObject) process.get("trigger");
      if ("form".equals(trigger.getString("type"))) {
        ObjectId processId = process.getObjectId("_id");
        // Matches the form of this process that has no "a" field, that is, a form not tied to an
        // activity; findOne returns only the first match.
        BasicDBObject triggerFormQuery = dbo("pr", processId).append("a", dbo("$exists", false));
        BasicDBObject form = (BasicDBObject) sourceForms.findOne(triggerFormQuery);
        
        if (form==null) {
          log(LogLevel.ERROR, "convertTrigger", "Process trigger form not found", dbo("processId", processId).append("organizationId", process.get("oz")).append("process", process), trigger);
        } else {
          convertForm(form);
          removeFields(form, "pr");
          // The form is embedded with its process link removed; migrateForms may later replace
          // this entry with another form for the same process.
          trigger.append("form", form);
        }
      }
    }
  }
  
  private void convertTemplate(BasicDBObject template) {
    IllegalArgument.checkNotNull(template, "template");
    // Drops the organization link that convertProcess produced from "oz" and flags the document as
    // a template.
    removeFields(template, "organizationId");
    template.put("template", true);
  }

  private void migrateActivities(DB db) {
    log(LogLevel.INFO, "migrateActivities", "started");
    DBCollection sourceActivities = getOldCollection(db, "activities");

    // convert activities
    Set<ObjectId> migratedActivities = new HashSet<>();
    int skipped = 0;
    // Only workflows that still carry an "ao" list are visited; the cursor is snapshotted because
    // each one is saved back into the same collection during the loop.
    DBCursor workflows = targetWorkflows.find(dbo("ao", dbo("$exists", true)));
    workflows.snapshot();
    while (workflows.hasNext()) {
      // retrieve the workflow
      BasicDBObject workflow = (BasicDBObject)workflows.next();
      
      // save the variable ids in workflow to be used for activities
      saveVariableIds(workflow);
      
      // get all activity ids from workflow 
      for (Object activityObject: getList(workflow, "ao")) {
        ObjectId activityId = (ObjectId)activityObject;
        
        // get the activity from activities collection using the activity ids
        BasicDBObject activity = (BasicDBObject)sourceActivities.findOne(dbo("_id", activityId));
        // Ids in "ao" with no matching activity document are counted as skipped and left out of
        // the list.
        if (activity==null) {
          skipped++;
          continue;
        }
        
        if (log.isDebugEnabled()) {
          log.debug("  activity = "+activity);
        }
        // convert the retrieved activity
        convertActivity(activity);
        
        // add activity under workflow
        getOrAddList(workflow, "activities").add(activity);
        // Recorded so the second pass does not add this activity again; an id that appears in the
        // "ao" of two workflows is still added to both.
        migratedActivities.add(activityId);
        if (log.isDebugEnabled()) {
          log.debug("  activity \u2192 "+activity);
        }
        
        activitiesCount++;
      }
      // Removing "ao" after the walk means the "activities" list now carries the order instead.
      removeFields(workflow, "ao");
      targetWorkflows.save(workflow);
    }
    
    // convert all other activities which are not included in workflows
    DBCursor activities  = sourceActivities.find();
    activities.snapshot();
    
    while (activities.hasNext()) {
      BasicDBObject activity = (BasicDBObject)activities.next();
      ObjectId activityId = activity.getObjectId("_id");
      // The "pr" check runs before the already-migrated test, so it also covers activities placed
      // in the first pass.
      expectFields(activity, "activity "+activityId, "pr");
      
      // already migrated through the activity order of a workflow
      if (migratedActivities.contains(activityId)) {
        continue;
      }

      // lookup the workflow of the activity
      ObjectId processId = activity.getObjectId("pr");
      // Fetched again for every activity, so the save of an earlier activity of the same workflow
      // is already included.
      BasicDBObject workflow = (BasicDBObject)targetWorkflows.findOne(dbo("_id", processId));
      if (workflow==null) {
        log(LogLevel.WARN, "migrateActivities", "Workflow for unordered activity not found", dbo("activityId",activityId).append("processId", processId), activity);
        skipped++;
        continue;
      }
      
      // save the variable ids in workflow to be used for this activity
      saveVariableIds(workflow);
      
      if (log.isDebugEnabled()) {
        log.debug("  activity = "+activity);
      }

      convertActivity(activity);
      
      if (log.isDebugEnabled()) {
        log.debug("  activity \u2192 "+activity);
      }

      // Activities found only here are appended after those placed by the order list, in cursor
      // order.
      getOrAddList(workflow, "activities").add(activity);
      activitiesCount++;
      targetWorkflows.save(workflow);
    }
    log(LogLevel.INFO, "migrateActivities", "completed", dbo("activities", activitiesCount).append("skipped", skipped));
  }

  private void migrateTransitions(DB db) {
    log(LogLevel.INFO, "migrateTransitions", "started");
    DBCollection sourceTransitions = getOldCollection(db, "transitions");
    DBCursor transitions  = sourceTransitions.find();
    transitions.snapshot();
    int skipped = 0;
    while (transitions.hasNext()) {
      BasicDBObject transition = (BasicDBObject)transitions.next();
      if (log.isDebugEnabled()) {
        log.debug("  transition = "+transition);
      }
      
      // Transitions without "pr" cannot be tied to a workflow and are counted as skipped.
      expectFields(transition, "transition "+transition.getString("_id"), "pr");
      if (!transition.containsField("pr")) {
        skipped++;
        continue;
      }
      ObjectId transitionId = transition.getObjectId("_id");
      // Taken from the source document before convertTransition runs, and used for the workflow
      // lookup.
      ObjectId processId = transition.getObjectId("pr");
      convertTransition(transition);
      BasicDBObject workflow = (BasicDBObject)targetWorkflows.findOne(dbo("_id", processId));
      if (workflow==null) {
        log(LogLevel.WARN, "migrateTransitions", "EditorWorkflow not found for transition", dbo("processId", processId).append("transitionId", transitionId), transition);
        skipped++;
        continue;
      }
      
      getOrAddList(workflow, "transitions").add(transition);
      transitionsCount++;

      if (log.isDebugEnabled()) {
        log.debug("  transition \u2192 "+transition);
      }
      targetWorkflows.save(workflow);
    }
    log(LogLevel.INFO, "migrateTransitions", "completed", dbo("transitions", transitionsCount).append("skipped", skipped));
  }

  private void migrateForms(DB db, Set<ObjectId> processIds) {
    log(LogLevel.INFO, "migrateForms", "started");
    DBCollection sourceForms = getOldCollection(db, "forms");
    // Only forms linked to a process are read; forms without "pr" are not migrated here.
    DBCursor forms = sourceForms.find(dbo("pr", dbo("$exists", true)));
    int skipped = 0;
    while (forms.hasNext()) {
      BasicDBObject form = (BasicDBObject)forms.next();
      
      if (log.isDebugEnabled()) {
        log.debug("  form = "+form);
      }
      
      String formId = form.getString("_id");
      ObjectId processId = form.getObjectId("pr");
      
      // Conversion happens before the process check, so skipped forms are converted too.
      convertForm(form);
      
      // Forms whose process was not inserted by migrateProcesses are counted as skipped without a
      // log entry.
      if (!processIds.contains(processId)) {
        skipped++;
        continue;
      }
      
      BasicDBObject workflow = (BasicDBObject)targetWorkflows.findOne(dbo("_id", processId));
      if (workflow==null) {
        log(LogLevel.ERROR, "migrateForms", "Form editor workflow not found", dbo("formId", formId).append("processId", processId), form);
        skipped++;
        continue;
      }
      ObjectId activityId = form.getObjectId("a");
      if (activityId!=null) {
        boolean activityFound = false;
        for (Object activityObject: getList(workflow, "activities")) {
          BasicDBObject activity = (BasicDBObject)activityObject;
          // Two forms for the same activity: the first is embedded, the second finds "form"
          // already set, matches nothing and logs a warning.
          if (activity.containsField("id") 
              && form.containsField("a") 
              && activity.getString("id").equals(form.getObjectId("a").toString()) 
              && !activity.containsField("form")) {
            // Removing "a" here makes the containsField test fail on later iterations, so a form
            // is embedded in at most one activity.
            removeFields(form, "pr", "a");
            activity.put("form", form);
            formsCount++;
            activityFound = true;
          }
        }
        
        if (!activityFound) {
          log(LogLevel.WARN, "migrateForms", "Missing activities for form", dbo("form", form.get("_id")).append("processId", processId).append("activityId", activityId), form);
        }
      } else {
        // A form with no activity belongs to the trigger; it replaces any form convertTrigger
        // embedded, and is dropped without counting if the trigger is not a form trigger.
        BasicDBObject trigger = (BasicDBObject) workflow.get("trigger");
        if (trigger!=null && "form".equals(trigger.get("type"))) {
          removeFields(form, "pr", "a");
          trigger.put("form", form);
          formsCount++;
        }
      }
      
      if (log.isDebugEnabled()) {
        log.debug("  form \u2192 "+form);
      }
      
      // The workflow is saved for each form, even when nothing was attached to it.
      targetWorkflows.save(workflow);
    }
    log(LogLevel.INFO, "migrateForms", "completed", dbo("forms", formsCount).append("skipped", skipped));
  }

  private void migrateVariables(DB db) {
    log(LogLevel.INFO, "migrateVariables", "started");
    DBCollection sourceVariables = getOldCollection(db, "variables");
    DBCursor variables = sourceVariables.find();
    variables.snapshot();
    int skipped = 0;
    while (variables.hasNext()) {
      BasicDBObject variable = (BasicDBObject)variables.next();
      ObjectId variableId = variable.getObjectId("_id");
      expectFields(variable, "variable "+variableId, "pr");

      if (log.isDebugEnabled()) {
        log.debug("  variable = "+variable);
      }
      
      // Variables without "pr" have no workflow and are counted as skipped.
      if (!variable.containsField("pr")) {
        skipped++;
        continue;
      }
      
      convertVariable(variable);
      
      // Read after convertVariable, so that conversion has to leave "pr" in place; it is then
      // removed so the embedded variable carries no process link.
      ObjectId processId = variable.getObjectId("pr");
      variable.remove("pr");
      BasicDBObject workflow = (BasicDBObject)targetWorkflows.findOne(dbo("_id", processId));
      if (workflow==null) {
        log(LogLevel.WARN, "migrateVariables", "Missing workflow for variable", dbo("variableId", variableId).append("processId", processId).append("variable", variable), variable);
        skipped++;
        continue;
      }
      
      getOrAddList(workflow, "variables").add(variable);
      variablesCount++;

      if (log.isDebugEnabled()) {
        log.debug("  variable \u2192 "+variable);
      }
      targetWorkflows.save(workflow);
    }
    log(LogLevel.INFO, "migrateVariables", "completed", dbo("variables", variablesCount).append("skipped", skipped));
  }

}
