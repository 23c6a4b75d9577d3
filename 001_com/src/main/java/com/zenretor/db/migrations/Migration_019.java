/*
 * Stores the parameter key of each approval-trigger parameter on the variable bound to that
 * parameter, as "mi.zenvolorKey". For processes whose "tr.className" names the approval workflow
 * trigger, each parameter in "tr.pa" is read. The bound variable in the "variables" collection is
 * then updated directly, and the process document is never saved. For process definitions, the
 * variables are embedded in the definition's "v" list. They are changed in memory, and the
 * definition is saved only when some variable changed.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.BasicDBList;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;

/**
 * This migration contains the following parts:
 * <ul>
 * <li>Add Zenvolor keys to variables bound to parameters of Zenvolor approval workflow triggers of processes
 * <li>Add Zenvolor keys to variables bound to parameters of Zenvolor approval workflow triggers of process definitions
 * </ul>
 */
@MigrationDescriptor(version = 19)
public class Migration_019 extends DefaultMigration {

  /**
   * Passed as the last argument to every inherited save and update call in this class.
   */
  private static final boolean DEBUG = false;

  @Override
  public void execute(DB db) throws Exception {
    DBCollection processes = db.getCollection("processes");
    DBCollection vars = db.getCollection("variables");
    DBCollection defs = db.getCollection("processDefinitions");

    // migrate zenvolor process workflow trigger
    DBCursor cursor = processes.find(BasicQueryUtil.q("tr.className", "com.zenretor.model.service.zenvolor.ZenvolorApprovalWorkflowTrigger"));
    while (cursor.hasNext()) {
      DBObject process = cursor.next();
      DBObject trigger = (DBObject) process.get("tr");
      if (BasicQueryUtil.hasListField(trigger, "pa")) {
        BasicDBList params = (BasicDBList) trigger.get("pa");
        // Entries of "pa" that are not documents are skipped.
        for (Object paramObj : params) {
          if (paramObj instanceof DBObject) {
            DBObject param = (DBObject) paramObj;
            updateVariable(vars, param);
          }
        }
      }
    }

    // migrate zenvolor process definitions
    cursor = defs.find(BasicQueryUtil.q("tr.className", "com.zenretor.model.service.zenvolor.ZenvolorApprovalWorkflowTrigger"));
    while (cursor.hasNext()) {
      DBObject def = cursor.next();
      boolean updated = false;

      DBObject trigger = (DBObject) def.get("tr");
      // Both the trigger's parameter list and the definition's variable list must be present, or
      // the definition is left alone.
      if (BasicQueryUtil.hasListField(trigger, "pa") && BasicQueryUtil.hasListField(def, "v")) {
        BasicDBList params = (BasicDBList) trigger.get("pa");
        BasicDBList variables = (BasicDBList) def.get("v");
        updated = updateVariables(params, variables);
      }

      if (updated) {
        save(defs, def, DEBUG);
      }
    }
  }

  /**
   * The parameter's "b.v" gives the variable id. The "$set" replaces the whole "mi" field with a
   * document holding only "zenvolorKey", so a rerun writes the same value again.
   */
  private void updateVariable(DBCollection vars, DBObject param) {
    if (param.containsField("b") && param.containsField("k")) {
      DBObject binding = (DBObject) param.get("b");
      ObjectId varId = (ObjectId) binding.get("v");
      // getKey maps only the nine known Zenvolor parameter keys; any other key yields null and
      // that variable is left unchanged.
      String key = getKey((String) param.get("k"));
      if (key != null) {
        update(vars, BasicQueryUtil.q("_id", varId), BasicQueryUtil.q("$set", BasicQueryUtil.q("mi", BasicQueryUtil.q("zenvolorKey", key))), false, DEBUG);
      }
    }
  }

  /**
   * Builds a map from bound variable id to translated key, then walks the variables. For example,
   * a parameter with key "zenvolorRevisionId" bound to variable X maps X to "revisionId", and
   * variable X without "mi" gets "mi" set to {zenvolorKey: "revisionId"}.
   */
  private boolean updateVariables(BasicDBList params, BasicDBList variables) {
    Map<ObjectId, String> idToKey = new HashMap<>();
    for (Object paramObj : params) {
      if (paramObj instanceof DBObject) {
        DBObject param = (DBObject) paramObj;
        if (param.containsField("b") && param.containsField("k")) {
          DBObject binding = (DBObject) param.get("b");
          ObjectId varId = (ObjectId) binding.get("v");
          String key = getKey((String) param.get("k"));
          if (key != null) {
            idToKey.put(varId, key);
          }
        }
      }
    }

    boolean updated = false;
    for (Object varObj : variables) {
      if (varObj instanceof DBObject) {
        DBObject var = (DBObject) varObj;
        ObjectId varId = (ObjectId) var.get("_id");
        if (idToKey.containsKey(varId)) {
          if (var.containsField("mi")) {
            // The first matched variable that already has "mi" ends the method with false. The
            // definition is then treated as done and not saved, even if earlier variables in the
            // list were set in memory.
            return false; // field "mi" is already up-to-date
          }
          var.put("mi", BasicQueryUtil.q("zenvolorKey", idToKey.get(varId)));
          updated = true;
        }
      }
    }
    return updated;
  }

  /**
   * Strips the prefix from the parameter key, for example "zenvolorModelId" becomes "modelId"; the
   * two participant keys carry a different prefix and are mapped the same way.
   */
  private String getKey(String key) {
    switch (key) {
    case "zenvolorModelId":
      return "modelId";
    case "zenvolorRevisionId":
      return "revisionId";
    case "zenvolorModelName":
      return "modelName";
    case "zenvolorModelImage":
      return "modelImage";
    case "zenvolorEditorLink":
      return "editorLink";
    case "zenvolorComparatorLink":
      return "comparatorLink";
    case "zenvolorProcessOwner":
      return "processOwner";
    case "signavioProcessParticipant1":
      return "processParticipant1";
    case "signavioProcessParticipant2":
      return "processParticipant2";
    }
    return null;
  }

}
