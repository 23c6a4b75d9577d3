/*
 * Wraps each stored condition expression that is not already an And or Or expression in a new
 * AndExpression, which holds the old expression as the only element of e. Three places are
 * handled: the ce field directly on transition documents, and the ce fields of the transitions in
 * the t lists of process definitions and of templates. Because needsToBeWrapped leaves And and Or
 * expressions alone, a rerun does not wrap anything twice.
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

import java.util.Iterator;

@MigrationDescriptor(version=16)
public class Migration_016 extends DefaultMigration {

  @Override
  public void execute(DB db) throws Exception {
    DBCollection transitions = db.getCollection("transitions");
    DBCollection defs = db.getCollection("processDefinitions");
    DBCollection templates = db.getCollection("templates");
    
    // Only transitions whose ce is a DBObject are changed; any other value stored under ce is left
    // alone.
    DBCursor cursor = transitions.find(BasicQueryUtil.exists("ce", true));
    
    // wrap condition expression inside transitions in AndExpression
    while (cursor.hasNext()) {
      DBObject trans = cursor.next();
      
      // only migrate expressions stored as objects
      if (trans.get("ce") instanceof DBObject) {
        DBObject ce = (DBObject) trans.get("ce");
        
        // only wrap expressions that are not already And/Or expressions
        if (needsToBeWrapped(ce)) {
          ce = wrapInAndExpression(ce);
          trans.put("ce", ce);
          save(transitions, trans);
        }
      }
    }
    
    // Dot notation on the t array matches a definition when at least one of its transitions has
    // ce, so the loop still checks each transition separately.
    cursor = defs.find(BasicQueryUtil.exists(BasicQueryUtil.c("t", "ce"), true));
    
    // wrap condition expression inside transitions in AndExpression
    while (cursor.hasNext()) {
      DBObject def = cursor.next();
      // A definition is saved once, after all its transitions are handled, and only if at least
      // one was wrapped; the list elements are changed in place, so saving def stores them.
      boolean updated = false;
      
      if (BasicQueryUtil.hasListField(def, "t")) {
        BasicDBList transList = (BasicDBList) def.get("t");
        Iterator<Object> iter = transList.iterator();
        
        while (iter.hasNext()) {
          Object obj = iter.next();
          if (obj instanceof DBObject) {
            DBObject trans = (DBObject) obj;
            
            if (trans.containsField("ce") && trans.get("ce") instanceof DBObject) {
              DBObject ce = (DBObject) trans.get("ce");
              
              // only wrap expressions that are not already And/Or expressions
              if (needsToBeWrapped(ce)) {
                ce = wrapInAndExpression(ce);
                trans.put("ce", ce);
                updated = true;
              }
            }
          }
        }
      }
      if (updated) {
        save(defs, def);
      }
    }
    
    // Templates get the same pass as definitions: each transition in t is checked, and the
    // template is saved only when something was wrapped.
    cursor = templates.find(BasicQueryUtil.exists(BasicQueryUtil.c("t", "ce"), true));
    
    // wrap condition expression inside transitions in AndExpression
    while (cursor.hasNext()) {
      DBObject templ = cursor.next();
      boolean updated = false;
      
      if (BasicQueryUtil.hasListField(templ, "t")) {
        BasicDBList transList = (BasicDBList) templ.get("t");
        Iterator<Object> iter = transList.iterator();
        
        while (iter.hasNext()) {
          Object obj = iter.next();
          if (obj instanceof DBObject) {
            DBObject trans = (DBObject) obj;
            
            if (trans.containsField("ce") && trans.get("ce") instanceof DBObject) {
              DBObject ce = (DBObject) trans.get("ce");
              
              // only wrap expressions that are not already And/Or expressions
              if (needsToBeWrapped(ce)) {
                ce = wrapInAndExpression(ce);
                trans.put("ce", ce);
                updated = true;
              }
            }
          }
        }
      }
      if (updated) {
        save(templates, templ);
      }
    }
  }
  
  /**
   * A missing className gives null, which matches neither name, so such an expression is wrapped
   * too; an expression of any other class X becomes an AndExpression whose e is a one-element list
   * holding X.
   */
  private boolean needsToBeWrapped(DBObject ce) {
    String className = (String) ce.get("className");
    return !"com.zenretor.model.expression.AndExpression".equals(className) && !"com.zenretor.model.expression.OrExpression".equals(className);
  }

  private DBObject wrapInAndExpression(DBObject exp) {
    DBObject and = new BasicDBObject("className", "com.zenretor.model.expression.AndExpression");
    BasicDBList exps = new BasicDBList();
    exps.add(exp);
    and.put("e", exps);
    return and;
  }
  
}
