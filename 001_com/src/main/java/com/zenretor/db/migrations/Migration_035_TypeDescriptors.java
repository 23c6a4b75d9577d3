/*
 * Copies every old type descriptor into the new typeDescriptors collection, converting each one in
 * memory before inserting it. execute sets db and migrationLog, which the shared log calls need,
 * then migrateTypeDescriptors reads each source document, renames its abbreviated fields through
 * convertTypeDescriptor, inserts it and counts the inserts.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MigrationDescriptor(version = 35)
public class Migration_035_TypeDescriptors extends MigrationZenretor3 {

  private static final Logger log = LoggerFactory.getLogger(Migration_035_TypeDescriptors.class);

  private DBCollection sourceTypeDescriptors;
  private DBCollection targetTypeDescriptors;

  @Override
  public void execute(DB db) throws Exception {
    this.db = db;
    this.migrationLog = db.getCollection("migrationLog");

    this.sourceTypeDescriptors = getOldCollection(db, "typeDescriptors");
    this.targetTypeDescriptors = db.getCollection("typeDescriptors");

    migrateTypeDescriptors(db);
  }


  private void migrateTypeDescriptors(DB db) {
    log(LogLevel.INFO, "migrateTypeDescriptors", "started");

    int count = 0;
    DBCursor typeDescriptors = sourceTypeDescriptors.find();
    // snapshot keeps a document from being returned twice while the copy runs.
    typeDescriptors.snapshot();
    while (typeDescriptors.hasNext()) {
      BasicDBObject typeDescriptor = (BasicDBObject) typeDescriptors.next();

      if (log.isDebugEnabled()) {
        log.debug("  typeDescriptor = " + typeDescriptor);
      }

      // Conversion mutates the document read from the cursor, so the same object is logged before
      // and after and then inserted with its original _id.
      convertTypeDescriptor(typeDescriptor);
      if (log.isDebugEnabled()) {
        log.debug("  typeDescriptor \u2192 " + typeDescriptor);
      }
      targetTypeDescriptors.insert(new DBObject[]{typeDescriptor});
      count++;
    }

    log(LogLevel.INFO, "migrateTypeDescriptors", "completed", dbo("type descriptors", count));
  }


  /**
   * Renames mt, oz and n at the top level, then k, n and t in each entry of f, converting t's data
   * type before it is renamed. f is renamed last, because the loop reads it under its old key.
   */
  private void convertTypeDescriptor(BasicDBObject typeDescriptor) {
    if (typeDescriptor == null) {
      throw new IllegalArgumentException("Cannot convert null type descriptor");
    }

    renameField(typeDescriptor, "mt", "externalType");
    renameField(typeDescriptor, "oz", "organizationId");
    renameField(typeDescriptor, "n", "name");

    for (Object object : getList(typeDescriptor, "f")) {
      BasicDBObject field = (BasicDBObject) object;
      expectFields(field, "field in type descriptor " + typeDescriptor.getString("_id"), "k", "n", "t");
      renameField(field, "k", "key");
      renameField(field, "n", "name");
      // A field without t is left with no type.
      if (field.containsField("t")) {
        convertDataType((BasicDBObject) field.get("t"));
        renameField(field, "t", "type");
      }
    }

    renameField(typeDescriptor, "f", "fields");

  }

}
