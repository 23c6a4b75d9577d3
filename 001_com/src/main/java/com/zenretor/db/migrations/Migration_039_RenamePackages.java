/*
 * Moves stored trigger descriptors from the old Salesforce trigger package name to the new one,
 * then strips the className field from Salesforce outbound message ids. execute runs the two
 * updates in that order, and each is one server-side update.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.DB;
import com.mongodb.DBCollection;

@MigrationDescriptor(
  version = 39
)
public class Migration_039_RenamePackages extends MigrationZenretor3 {

  public void execute(DB db) throws Exception {
    renameTriggerDescriptorClassName(db);
    removeOutboundMessageClassName(db);
  }

  private void renameTriggerDescriptorClassName(DB db) {
    DBCollection descriptors = db.getCollection("triggerDescriptors");
    // The false and true arguments mean no upsert and a multi-document update, so every matching
    // descriptor is changed and nothing is inserted when none match.
    descriptors.update(
        dbo("className", "com.zenretor.model.service.salesforce.trigger.SalesforceMessageTriggerDescriptor"),
        dbo("$set", dbo("className", "com.zenretor.product.integration.salesforce.trigger.SalesforceMessageTriggerDescriptor")),
        false,
        true
    );
  }

  private void removeOutboundMessageClassName(DB db) {
    DBCollection messages = db.getCollection("salesforceOutboundMessageId");
    messages.update(
        dbo("className", dbo("$exists", true)),
        dbo("$unset", dbo("className", "")),
        false,
        true
    );
  }

}
