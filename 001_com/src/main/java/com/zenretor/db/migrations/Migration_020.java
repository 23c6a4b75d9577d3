/*
 * Gives approval change-state activities that lack a "pa" list a list of input parameters bound to
 * the process's model id and revision id variables. Activity documents in "activities" find those
 * variables in the "variables" collection through their process id "pr". Each variable found has
 * its reference count "rc" raised by one, and the activity is saved. Process definitions with such
 * an activity in their "a" list find the variables in their own "v" list instead. Every affected
 * activity in the list is changed, and the definition is then saved once.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import org.bson.types.ObjectId;

/**
 * This migration contains the following parts:
 * <ul>
 * <li>Adapt Zenvolor parameters on Zenvolor change state activities
 * </ul>
 */
@MigrationDescriptor(version = 20)
public class Migration_020 extends DefaultMigration {

  /**
   * Passed as the last argument to every inherited save and update call in this class.
   */
  private static final boolean DEBUG = false;
  
  @Override
  public void execute(DB db) throws Exception {
    DBCollection acts = db.getCollection("activities");
    DBCollection vars = db.getCollection("variables");
    DBCollection defs = db.getCollection("processDefinitions");

    // migrate zenvolor change state activities of process instances
    BasicDBObject query = BasicQueryUtil.q("className", "com.zenretor.model.service.zenvolor.ZenvolorChangeStateActivity");
    // Requiring "pa" to be absent lets a rerun skip activities already given parameters; the same
    // query is reused inside "$elemMatch" below.
    query.append("pa", BasicQueryUtil.exists(false));
    DBCursor cursor = acts.find(query);
    while (cursor.hasNext()) {
      DBObject actObj = cursor.next();

      // find model and revision variables
      ObjectId processId = (ObjectId) actObj.get("pr");
      // A variable matches by its "mi.zenvolorKey" or by display name; if neither exists the id is
      // null and that parameter is left out.
      ObjectId modelVar = findVariableId(vars, processId, "Model ID", "modelId");
      ObjectId revVar = findVariableId(vars, processId, "Revision ID", "revisionId");

      // add input parameters (with references) to change state activity
      addParameters(actObj, modelVar, revVar);
      // Each activity that gets a parameter adds one to that variable's count; null ids are
      // skipped inside updateRefCount.
      updateRefCount(vars, modelVar);
      updateRefCount(vars, revVar);

      save(acts, actObj, DEBUG);
    }

    // migrate zenvolor change state activities of process definitions
    BasicDBObject defQuery = BasicQueryUtil.q("a", BasicQueryUtil.q("$elemMatch", query));
    cursor = defs.find(defQuery);
    while (cursor.hasNext()) {
      DBObject def = cursor.next();
      boolean updated = false;
      // Both stay null when the definition has no "v" list, and affected activities then get an
      // empty "pa".
      ObjectId modelVar = null, revVar = null;

      // find model and revision variables
      if (BasicQueryUtil.hasListField(def, "v")) {
        BasicDBList variables = (BasicDBList) def.get("v");
        modelVar = findVariableId(variables, "Model ID", "modelId");
        revVar = findVariableId(variables, "Revision ID", "revisionId");
      }

      // check if activities contain change state activities
      BasicDBList activities = (BasicDBList) def.get("a");
      for (Object actObj : activities) {
        if (actObj instanceof DBObject) {
          DBObject act = (DBObject) actObj;

          // add input parameters (with references) to change state activity
          if (isAffectedActivity(act)) {
            addParameters(act, modelVar, revVar);
            updated = true;
          }
        }
      }

      if (updated) {
        save(defs, def, DEBUG);
      }
    }
  }

  /**
   * The "mi" condition matches only when "mi" is exactly {zenvolorKey: key}, the shape written by
   * Migration_019. The name condition is an alternative, and only variables of the given process
   * are searched; findOne returns a single match.
   */
  private ObjectId findVariableId(DBCollection vars, ObjectId processId, String name, String key) {
    BasicDBObject query = BasicQueryUtil.or(BasicQueryUtil.q("mi", BasicQueryUtil.q("zenvolorKey", key)), BasicQueryUtil.q("n", name));
    query.put("pr", processId);

    DBObject obj = vars.findOne(query);
    return BasicQueryUtil.getObjectId(obj);
  }

  /**
   * The first variable in list order that matches by key or by name wins. For example, [ {_id: A,
   * n: "Model ID"}, {_id: B, mi: {zenvolorKey: "modelId"}} ] returns A.
   */
  private ObjectId findVariableId(BasicDBList vars, String name, String key) {
    for (Object varObj : vars) {
      if (varObj instanceof DBObject) {
        DBObject var = (DBObject) varObj;
        if (var.containsField("mi")) {
          DBObject matchInfo = (DBObject) var.get("mi");
          if (matchInfo.containsField("zenvolorKey") && key.equals(matchInfo.get("zenvolorKey"))) {
            return BasicQueryUtil.getObjectId(var);
          }
        }
        if (var.containsField("n") && name.equals(var.get("n"))) {
          return BasicQueryUtil.getObjectId(var);
        }
      }
    }
    return null;
  }

  private boolean isAffectedActivity(DBObject act) {
    return act != null &&
        "com.zenretor.model.service.zenvolor.ZenvolorChangeStateActivity".equals(act.get("className")) &&
        !act.containsField("pa");
  }

  /**
   * The model parameter comes before the revision parameter, and a null id leaves its parameter
   * out.
   */
  private void addParameters(DBObject act, ObjectId modelVar, ObjectId revVar) {
    BasicDBList params = new BasicDBList();
    if (modelVar != null) {
      params.add(createParameter(modelVar, "zenvolorModelId"));
    }
    if (revVar != null) {
      params.add(createParameter(revVar, "zenvolorRevisionId"));
    }
    act.put("pa", params);
  }

  /**
   * Builds a parameter with key "k", "fx" set to true and binding "b.v", the same "k" and "b.v"
   * fields Migration_019 reads.
   */
  private DBObject createParameter(ObjectId varId, String key) {
    BasicDBObject param = new BasicDBObject("k", key);
    param.put("fx", true);
    
    BasicDBObject binding = new BasicDBObject("v", varId);
    param.put("b", binding);
    return param;
  }

  private void updateRefCount(DBCollection vars, ObjectId varId) {
    if (varId != null) {
      update(vars, BasicQueryUtil.q("_id", varId), BasicQueryUtil.q("$inc", BasicQueryUtil.q("rc", 1)), false, DEBUG);
    }
  }

}
