/*
 * Adds the system user to the v, s and vc lists of the acl on every process and process definition
 * that has an approval workflow trigger and an acl. The user is looked up once by its mail field
 * together with the sc flag; when no such user exists, the migration does nothing. Both
 * collections go through the same query and the same addIdentity calls. The acl.v $ne filter skips
 * documents whose v already lists the identity.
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

@MigrationDescriptor(version=13)
public class Migration_013 extends DefaultMigration {

  @Override
  public void execute(DB db) throws Exception {
    DBCollection users = db.getCollection("users");
    DBCollection processes = db.getCollection("processes");
    DBCollection defs = db.getCollection("processDefinitions");
    
    // get system user
    DBObject user = users.findOne(BasicQueryUtil.and(BasicQueryUtil.q("ml", "system@company.example"), BasicQueryUtil.q("sc", true)));
    
    // only run if system user exists
    if (user != null && user.containsField("_id")) {
      ObjectId userId = (ObjectId) user.get("_id");
      
      // The identity is compared as a whole embedded document, so the $ne filter below matches
      // only elements with exactly these two fields in this order.
      DBObject identity = new BasicDBObject("_id", userId);
      identity.put("t", "user");
      
      // find all processes with approval workflow trigger
      DBCursor cursor = processes.find(BasicQueryUtil.and(
          BasicQueryUtil.q("tr.className", "com.zenretor.model.service.zenvolor.ZenvolorApprovalWorkflowTrigger"), 
          BasicQueryUtil.q("acl", BasicQueryUtil.q("$exists", true)),
          BasicQueryUtil.q("acl.v", BasicQueryUtil.q("$ne", identity))));
      
      while (cursor.hasNext()) {
        DBObject p = cursor.next();
        DBObject acl = (DBObject) p.get("acl");
        
        // Only v is checked by the query, so s and vc receive the identity whenever v lacked it,
        // even if they already held it.
        addIdentity(acl, "v", identity);
        addIdentity(acl, "s", identity);
        addIdentity(acl, "vc", identity);
        
        save(processes, p);
      }
      
      // find all process definitions with approval workflow trigger
      cursor = defs.find(BasicQueryUtil.and(
          BasicQueryUtil.q("tr.className", "com.zenretor.model.service.zenvolor.ZenvolorApprovalWorkflowTrigger"), 
          BasicQueryUtil.q("acl", BasicQueryUtil.q("$exists", true)),
          BasicQueryUtil.q("acl.v", BasicQueryUtil.q("$ne", identity))));
      
      while (cursor.hasNext()) {
        DBObject def = cursor.next();
        DBObject acl = (DBObject) def.get("acl");
        
        addIdentity(acl, "v", identity);
        addIdentity(acl, "s", identity);
        addIdentity(acl, "vc", identity);
        
        save(defs, def);
      }
    }
  }
  
  /**
   * Appends to the existing list in place, or starts a new list when hasListField rejects the key;
   * the list is put back so that a new list reaches acl. No duplicate check is made here.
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
