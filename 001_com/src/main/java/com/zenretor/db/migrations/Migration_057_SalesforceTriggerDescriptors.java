/*
 * Rewrites every document in the triggerDescriptors collection in place, replacing abbreviated
 * keys with full names and turning the stored Java class name into a type key. execute walks a
 * snapshot cursor, hands each document to convertAdminEvent to change it in memory, and then saves
 * it back. The local renameField override does the key moves, and Salesforce message descriptors
 * get two extra renames on top of the shared ones.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

@MigrationDescriptor(version=57)
public class Migration_057_SalesforceTriggerDescriptors extends DefaultMigration {

  @Override
  public void execute(DB db) throws Exception {
    DBCollection triggerDescriptors = db.getCollection("triggerDescriptors");
    // snapshot keeps a document from being returned a second time if saving it moves it during the
    // scan.
    DBCursor dbCursor = triggerDescriptors.find().snapshot();
    while (dbCursor.hasNext()) {
      BasicDBObject dbObject = (BasicDBObject) dbCursor.next();
      convertAdminEvent(dbObject);
      save(triggerDescriptors, dbObject);
    }
  }

  public void convertAdminEvent(BasicDBObject triggerDescriptor) {
    renameField(triggerDescriptor, "oz", "organizationId");
    renameField(triggerDescriptor, "del", "deleted");
    renameField(triggerDescriptor, "sk", "serviceKey");
    renameField(triggerDescriptor, "tt", "triggerType");
    renameField(triggerDescriptor, "n", "name");
    renameField(triggerDescriptor, "d", "description");

    // className is removed from every document, but only the Salesforce message class gets a type,
    // so a document with any other class name, or none, ends up with neither field.
    String className = (String) triggerDescriptor.remove("className");
    if ("com.zenretor.product.integration.salesforce.trigger.SalesforceMessageTriggerDescriptor".equals(className)) {
      triggerDescriptor.put("type", "salesforceMessageDescriptor");

      renameField(triggerDescriptor, "tid", "typeDescriptorId");
      renameField(triggerDescriptor, "wid", "wsdlId");
    }
  }

  @Override
  protected void renameField(BasicDBObject object, String from, String to) {
    if ( from==null
        || to==null
        || from.equals(to)) {
      return;
    }
    if (object.containsField(from)) {
      // The value is copied before the old key is removed, so a value already stored under the new
      // name is overwritten, and an absent old key leaves the document untouched.
      object.put(to, object.get(from));
      object.remove(from);
    }
  }
}
