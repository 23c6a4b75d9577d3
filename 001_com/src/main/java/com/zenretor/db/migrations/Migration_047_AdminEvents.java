/*
 * Converts stored admin events from short keys and a Java className to long key names and a plain
 * type string. Every document in adminEvents goes through convertAdminEvent and is saved. That
 * method applies the renames common to all events, removes className, then picks the type and any
 * extra renames from the removed class name. Batch events hold nested events under evts, which are
 * converted by calling convertAdminEvent again on each and stored under events, so nesting of any
 * depth is handled. The license-style events share one rename set in convertAbstractLicenseEvent.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import java.util.List;

@MigrationDescriptor(
  version = 47
)
public class Migration_047_AdminEvents extends MigrationZenretor3 {

  public void execute(DB db) throws Exception {
    DBCollection adminEventsCollection = db.getCollection("adminEvents");
    DBCursor adminEvents = adminEventsCollection.find();
    while (adminEvents.hasNext()) {
      BasicDBObject e = (BasicDBObject) adminEvents.next();
      convertAdminEvent(e);
      save(adminEventsCollection, e);
    }
  }

  public void convertAdminEvent(BasicDBObject e) {
    renameField(e, "oz", "organizationId");
    renameField(e, "t", "time");
    // The common renames run before className is read, so every event, of known type or not, gets
    // them.
    renameField(e, "u", "userId");
    renameField(e, "a", "actorId");
    renameField(e, "cat", "category");

    // className is removed before the checks, so it is gone from the saved document even when no
    // branch matches; such an event keeps its other keys but gets no type.
    String className = (String) e.remove("className");
    if ("com.zenretor.model.admin.UserRegisteredEvent".equals(className)) {
      e.put("type", "userCreated");
      renameField(e, "r", "registered");

    } else if ("com.zenretor.model.admin.UserDisabledEvent".equals(className)) {
      e.put("type", "userDisabled");

    } else if ("com.zenretor.model.admin.UserEnabledEvent".equals(className)) {
      e.put("type", "userEnabled");

    } else if ("com.zenretor.model.admin.LicenseProfileActivatedEvent".equals(className)) {
      e.put("type", "licenseProfileActivated");
      renameField(e, "lp", "licenseProfileId");

    } else if ("com.zenretor.model.admin.OrganizationCreatedEvent".equals(className)) {
      e.put("type", "organizationCreated");
      renameField(e, "lps", "licenseProfileIds");

    } else if ("com.zenretor.model.admin.OrganizationDeletedEvent".equals(className)) {
      e.put("type", "organizationDeleted");
      renameField(e, "n", "name");

    } else if ("com.zenretor.model.admin.OrganizationDisabledEvent".equals(className)) {
      e.put("type", "organizationDisabled");

    } else if ("com.zenretor.model.admin.OrganizationEnabledEvent".equals(className)) {
      e.put("type", "organizationEnabled");

    } else if ("com.zenretor.model.admin.ZenretorStartedEvent".equals(className)) {
      e.put("type", "zenretorStarted");
      convertStartedStopped(e);

    } else if ("com.zenretor.model.admin.ZenretorStoppedEvent".equals(className)) {
      e.put("type", "zenretorStopped");
      convertStartedStopped(e); 

    } else if ("com.zenretor.model.admin.LicenseExpirationRemindedEvent".equals(className)) {
      e.put("type", "licenseExpirationReminded");
      // The type counts are converted while they are still stored under ts, and only then is the
      // list renamed, because getObjectList reads by the old key.
      convertTypeCounts(getObjectList(e, "ts"));
      renameField(e, "ts", "typeCounts");
      renameField(e, "rds", "recipientIds");

    } else if ("com.zenretor.model.admin.LicenseGeneratorUpdatedEvent".equals(className)) {
      e.put("type", "generatorUpdated");
      convertAbstractLicenseEvent(e);

    } else if ("com.zenretor.model.admin.LicensePurchasedEvent".equals(className)) {
      e.put("type", "licensePurchased");
      convertAbstractLicenseEvent(e);
      renameField(e, "poid", "purchaseOrderId");

    } else if ("com.zenretor.model.admin.PurchaseOrderCompletedEvent".equals(className)) {
      e.put("type", "purchaseCompleted");
      renameField(e, "poid", "purchaseOrderId");

    } else if ("com.zenretor.model.admin.PurchaseOrderRejectedEvent".equals(className)) {
      e.put("type", "purchaseRejected");
      renameField(e, "poid", "purchaseOrderId");

    } else if ("com.zenretor.model.admin.BatchUpdatedEvent".equals(className)) {
      e.put("type", "batchUpdated");
      convertAbstractBatchEvent(e);

    } else if ("com.zenretor.model.admin.LicenseGeneratorDeletedEvent".equals(className)) {
      e.put("type", "generatorDeleted");
      convertAbstractLicenseEvent(e);

    } else if ("com.zenretor.model.admin.LicenseCreatedEvent".equals(className)) {
      e.put("type", "licenseCreated");
      convertAbstractLicenseEvent(e);

    } else if ("com.zenretor.model.admin.LicenseUpdatedEvent".equals(className)) {
      e.put("type", "licenseUpdated");
      convertAbstractLicenseEvent(e);

    } else if ("com.zenretor.model.admin.LicenseDeletedEvent".equals(className)) {
      e.put("type", "licenseDeleted");
      convertAbstractLicenseEvent(e);

    } else if ("com.zenretor.model.admin.LicenseGeneratorCreatedEvent".equals(className)) {
      e.put("type", "generatorCreated");
      convertAbstractLicenseEvent(e);

    } else if ("com.zenretor.model.admin.BatchDeletedEvent".equals(className)) {
      e.put("type", "batchDeleted");
      convertAbstractBatchEvent(e);
    }
  }

  private void convertAbstractBatchEvent(BasicDBObject e) {
    // Removing evts and then putting events moves the list to its new key; the recursive call
    // converts each nested event in place and also sets its type.
    List<BasicDBObject> events = (List) e.remove("evts");
    if (events!=null) {
      for (BasicDBObject event: events) {
        convertAdminEvent(event);
      }
    }
    e.put("events", events);
  }

  /**
   * The key c means creationDate here but count inside type counts, and e means expirationDate in
   * both, so each context keeps its own rename set.
   */
  private void convertAbstractLicenseEvent(BasicDBObject e) {
    renameField(e, "us", "userIds");
    renameField(e, "uf", "updatedFields");
    renameField(e, "lt", "licenseType");
    renameField(e, "pkgs", "packages");
    renameField(e, "nr", "number");
    renameField(e, "ls", "licenseIds");
    renameField(e, "ld", "licenseId");
    renameField(e, "i", "invitee");
    renameField(e, "g", "generatorId");
    renameField(e, "gb", "generatedById");
    renameField(e, "e", "expirationDate");
    renameField(e, "aoa", "assignOnActivation");
    renameField(e, "c", "creationDate");
    renameField(e, "aa", "autoAssign");
  }

  /**
   * Applied to both started and stopped events, which share these four keys.
   */
  public void convertStartedStopped (BasicDBObject e) {
    renameField(e, "v", "version");
    renameField(e, "m", "mode");
    renameField(e, "bd", "buildDate");
    renameField(e, "burl", "baseUrl");
  }
  
  /**
   * Each element of the list is edited in place; the caller renames the list key afterwards.
   */
  public void convertTypeCounts(List<BasicDBObject> typeCounts) {
    for (BasicDBObject typeCount: typeCounts) {
      renameField(typeCount, "c", "count");
      renameField(typeCount, "e", "expirationDate");
      renameField(typeCount, "lt", "licenseType");
    }
  }
}
