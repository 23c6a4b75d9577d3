/*
 * Creates a case column for every variable declared by any definition of a process and stores the
 * full set of column ids on the process. createPipeline reduces all definitions to one document
 * per process and organization, holding its distinct variables. For each such document,
 * getVariableIds maps variable ids to the process's existing column ids. Variables without a
 * column get a new one, named after the variable or numbered as Unknown. The process's cco is then
 * set to all column ids in that map, both old and new.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

@MigrationDescriptor(version=14)
public class Migration_014 extends DefaultMigration {

  @Override
  public void execute(DB db) throws Exception {
    DBCollection processes = db.getCollection("processes");
    DBCollection defs = db.getCollection("processDefinitions");
    DBCollection columns = db.getCollection("caseColumns");
    
    // aggregate all variables to one version
    AggregationOutput result = defs.aggregate(createPipeline());
    
    for (DBObject obj : result.results()) {
      DBObject id = (DBObject) obj.get("_id");
      ObjectId orgId = (ObjectId) id.get("oz");
      ObjectId processId = (ObjectId) id.get("pr");
      
      if (BasicQueryUtil.hasListField(obj, "v")) {
        Map<ObjectId, ObjectId> existingCols = getVariableIds(columns, orgId, processId);
        
        BasicDBList vars = (BasicDBList) obj.get("v");
        
        // The counter restarts for each process, so two unnamed variables in one process become
        // Unknown 1 and Unknown 2, and the next process starts at 1 again.
        int unknown = 0;
        
        for (int i = 0; i < vars.size(); i++) {
          DBObject var = (DBObject) vars.get(i);
          ObjectId varId = (ObjectId) var.get("_id");
          
          // Variables already bound to a column keep it; new columns are added to the map as they
          // are created, so cco below includes them.
          if (!existingCols.containsKey(varId)) {
            String name = (String) var.get("n");
            
            // create name to variable if there is none
            if (name == null || name.isEmpty()) {
              name = "Unknown " + ++unknown;
            }
            
            ObjectId colId = new ObjectId();
            DBObject newCol = createCazeColumn(colId, orgId, processId, varId, name);
            save(columns, newCol);
            existingCols.put(varId, colId);
          }
        }
        
        // update case column order in process
        if (!existingCols.isEmpty()) {
          BasicDBList colIds = new BasicDBList();
          for (ObjectId colId : existingCols.values()) {
            colIds.add(colId);
          }
          
          // Matching on both _id and oz limits the update to the process within the organization
          // it was aggregated under.
          DBObject query = BasicQueryUtil.q("_id", processId);
          query.put("oz", orgId);
          processes.update(query, BasicQueryUtil.q("$set", BasicQueryUtil.q("cco", colIds)));
        }
      }
    }
  }
  
  /**
   * Sorts definitions newest cr first. The first group collects each definition's v array per pr
   * and oz. The unwinds flatten these to one document per variable occurrence. The second group
   * keeps one document per variable id, with the name from the newest definition. The third group
   * regroups per process into a set of _id and n. So variable A named "a" in an older definition
   * and "b" in a newer one comes out once, named "b".
   */
  private List<DBObject> createPipeline() {
    List<DBObject> pipeline = new ArrayList<>();
    
    pipeline.add(BasicQueryUtil.q("$sort", BasicQueryUtil.q("cr", -1)));
    
    DBObject gid1 = BasicQueryUtil.q("pr", "$pr");
    gid1.put("oz", "$oz");
    DBObject g1 = BasicQueryUtil.q("_id", gid1);
    g1.put("v", BasicQueryUtil.q("$push", "$v"));
    pipeline.add(BasicQueryUtil.q("$group", g1));
    
    // Two unwinds are needed because $push in the first group produces an array of v arrays.
    pipeline.add(BasicQueryUtil.q("$unwind", "$v"));
    pipeline.add(BasicQueryUtil.q("$unwind", "$v"));
    
    DBObject gid2 = BasicQueryUtil.q("pr", "$_id.pr");
    gid2.put("oz", "$_id.oz");
    gid2.put("v", "$v._id");
    DBObject g2 = BasicQueryUtil.q("_id", gid2);
    g2.put("n", BasicQueryUtil.q("$first", "$v.n"));
    pipeline.add(BasicQueryUtil.q("$group", g2));
    
    DBObject gid3 = BasicQueryUtil.q("pr", "$_id.pr");
    gid3.put("oz", "$_id.oz");
    DBObject g3 = BasicQueryUtil.q("_id", gid3);
    DBObject set3 = BasicQueryUtil.q("_id", "$_id.v");
    set3.put("n", "$n");
    g3.put("v", BasicQueryUtil.q("$addToSet", set3));
    pipeline.add(BasicQueryUtil.q("$group", g3));
    
    return pipeline;
  }
  
  /**
   * Returns a map from variable id to column id for the process's columns that have no c field and
   * do have b.v; if two columns bind the same variable, the later result overwrites the earlier.
   */
  private Map<ObjectId, ObjectId> getVariableIds(DBCollection coll, ObjectId orgId, ObjectId processId) {
    List<DBObject> pipeline = new ArrayList<>();
    
    DBObject match = BasicQueryUtil.q("oz", orgId);
    match.put("pr", processId);
    match.put("c", BasicQueryUtil.q("$exists", false));
    pipeline.add(BasicQueryUtil.q("$match", match));
    
    DBObject project = BasicQueryUtil.q("_id", "$_id");
    project.put("v", "$b.v");
    pipeline.add(BasicQueryUtil.q("$project", project));
    
    AggregationOutput result = coll.aggregate(pipeline);
    Map<ObjectId, ObjectId> idMap = new HashMap<>();
    for (DBObject obj : result.results()) {
      if (obj.containsField("v")) {
        ObjectId colId = (ObjectId) obj.get("_id");
        ObjectId vId = (ObjectId) obj.get("v");
        idMap.put(vId, colId);
      }
    }
    return idMap;
  }
  
  /**
   * The column binds its variable through b.v, the same path getVariableIds reads, so a rerun
   * finds it and does not create it again.
   */
  private DBObject createCazeColumn(ObjectId colId, ObjectId orgId, ObjectId processId, ObjectId varId, String name) {
    BasicDBObject column = BasicQueryUtil.q("_id", colId);
    column.put("oz", orgId);
    column.put("pr", processId);
    column.put("b", BasicQueryUtil.q("v", varId));
    column.put("n", name);
    return column;
  }
  
}
