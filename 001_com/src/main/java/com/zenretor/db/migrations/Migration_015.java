/*
 * Adds a global identity to the s list of the acl on each process and process definition that has
 * a mail trigger. Both collections use the same query, which skips documents whose acl.s already
 * holds the identity, and the same addIdentity, so a rerun adds nothing.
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

import org.bson.types.ObjectId;

@MigrationDescriptor(version=15)
public class Migration_015 extends DefaultMigration {
  
  /**
   * The acl.s filter compares against this id, so it must stay the same between runs for reruns to
   * skip documents that already have the identity.
   */
  private static final ObjectId GLOBAL_ID = new ObjectId("000000010000010001000001");

  @Override
  public void execute(DB db) throws Exception {
    DBCollection processes = db.getCollection("processes");
    DBCollection defs = db.getCollection("processDefinitions");
    
    // The field order _id then t matters, because the $ne filter compares whole embedded
    // documents.
    DBObject identity = BasicQueryUtil.q("_id", GLOBAL_ID);
    identity.put("t", "global");
    
    // find all processes with mail trigger
    DBCursor cursor = processes.find(BasicQueryUtil.and(
        BasicQueryUtil.q("tr.className", "com.zenretor.model.triggers.MailTrigger"), 
        BasicQueryUtil.q("acl", BasicQueryUtil.q("$exists", true)),
        BasicQueryUtil.q("acl.s", BasicQueryUtil.q("$ne", identity))));
    
    while (cursor.hasNext()) {
      DBObject process = cursor.next();
      DBObject acl = (DBObject) process.get("acl");
      addIdentity(acl, "s", identity);
      save(processes, process);
    }
    
    // find all process definitions with mail trigger
    cursor = defs.find(BasicQueryUtil.and(
        BasicQueryUtil.q("tr.className", "com.zenretor.model.triggers.MailTrigger"), 
        BasicQueryUtil.q("acl", BasicQueryUtil.q("$exists", true)),
        BasicQueryUtil.q("acl.s", BasicQueryUtil.q("$ne", identity))));
    
    while (cursor.hasNext()) {
      DBObject def = cursor.next();
      DBObject acl = (DBObject) def.get("acl");
      addIdentity(acl, "s", identity);
      save(defs, def);
    }
  }
  
  /**
   * Appends to the list in place, or starts a new one when s is not a list; it makes no duplicate
   * check of its own.
   */
  private void addIdentity(DBObject acl, String key, DBObject identity) {
    BasicDBList ids;
    if (BasicQueryUtil.hasListField(acl, key)) {
      ids = (BasicDBList) acl.get(key);
    } else {
      ids = new BasicDBList();
    }
    ids.add(identity);
    acl.put(key, ids);
  }
  
}
