/*
 * Copies each purchase order from the collection that getOldCollection returns for
 * "purchaseOrders" into the "purchaseOrders" collection of the given database. Each order has its
 * short keys renamed and "mu" and "className" removed before it is inserted. execute stores the
 * database and the migrationLog collection in inherited fields, then delegates to the outer
 * migrateOrders. That method logs the start, runs the loop that converts and inserts one document
 * at a time, and logs the final count under "purchaseOrders".
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MigrationDescriptor(version=50)
public class Migration_050_PurchaseOrders extends MigrationZenretor3 {
  
  private static final Logger log = LoggerFactory.getLogger(Migration_050_PurchaseOrders.class);
  
  @Override
  public void execute(DB db) throws Exception {
    this.db = db;
    this.migrationLog = db.getCollection("migrationLog");
    migrateOrders(db);
  }
  
  private void migrateOrders(DB db) {
    log(LogLevel.INFO, "migratePurchaseOrders", "started");
    DBCollection sourceOrders = getOldCollection(db, "purchaseOrders");
    DBCollection targetOrders = db.getCollection("purchaseOrders");
    int count = migrateOrders(sourceOrders, targetOrders);
    log(LogLevel.INFO, "migratePurchaseOrders", "completed", dbo("purchaseOrders", count));
  }

  private int migrateOrders(DBCollection sourceOrders, DBCollection targetOrders) {
    int count = 0;
    // In snapshot mode the cursor does not hand back a document twice during the scan. Each
    // successful insert adds one to the returned count.
    DBCursor cursor = sourceOrders.find().snapshot();
    while (cursor.hasNext()) {
      BasicDBObject order = (BasicDBObject) cursor.next();
      // The order is logged before and after convertOrder because the conversion rewrites the same
      // object the cursor returned.
      if (log.isDebugEnabled()) {
        log.debug("  order = "+order);
      }
      convertOrder(order);
      if (log.isDebugEnabled()) {
        log.debug("  order → "+order);
      }
      targetOrders.insert(order);
      count++;
    }
    return count;
  }
  
  private void convertOrder(BasicDBObject order) {
    if (order==null) {
      throw new IllegalArgumentException("Cannot convert null order");
    }
    
    renameField(order, "bt", "billingType");
    renameField(order, "com", "completed");
    renameField(order, "cbid", "completedById");
    renameField(order, "co", "count");
    renameField(order, "cr", "created");
    renameField(order, "gs", "generatorIds");
    renameField(order, "ls", "licenseIds");
    renameField(order, "lt", "licenseType");
    renameField(order, "msg", "message");
    renameField(order, "obid", "orderedById");
    renameField(order, "oz", "organizationId");

    // Both keys are dropped, so inserted orders carry neither the "mu" value nor the "className"
    // value.
    removeFields(order, "mu", "className");
  }
}
