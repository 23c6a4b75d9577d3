/*
 * Copies each process's acl onto those of its definitions that lack one. It first finds processes
 * with an acl field, then definitions whose pr points at that process and that have no acl.
 * Definitions that already have an acl are never touched, so a rerun changes nothing.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import org.bson.types.ObjectId;

@MigrationDescriptor(version=12)
public class Migration_012 extends DefaultMigration {

  @Override
  public void execute(DB db) throws Exception {
    DBCollection processes = db.getCollection("processes");
    DBCollection defs = db.getCollection("processDefinitions");
    
    // query all processes that have aclFields
    DBCursor cursor = processes.find(BasicQueryUtil.q("acl", BasicQueryUtil.q("$exists", true)));
    
    while (cursor.hasNext()) {
      DBObject process = cursor.next();
      DBObject acl = (DBObject) process.get("acl");
      ObjectId id = (ObjectId) process.get("_id");
      
      // find definitions of this process that have no aclFields
      if (acl != null) {
        DBCursor defCursor = defs.find(BasicQueryUtil.and(BasicQueryUtil.q("pr", id), BasicQueryUtil.q("acl", BasicQueryUtil.q("$exists", false))));
        
        // copy aclFields from the process to every definition
        while (defCursor.hasNext()) {
          DBObject def = defCursor.next();
          // The process's acl is set as it is, with nothing merged, and each matched definition is
          // saved separately.
          def.put("acl", acl);
          save(defs, def);
        }
      }
    }
  }
  
}
