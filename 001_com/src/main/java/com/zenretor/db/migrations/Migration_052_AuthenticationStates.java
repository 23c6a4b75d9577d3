/*
 * Moves authentication state documents from the collection that getOldCollection returns for
 * "authenticationStates" into the same-named collection of the given database. Ten short keys are
 * renamed to long names and no key is removed. execute stores the database and the migrationLog
 * collection in inherited fields, then the outer migrateAuthStates brackets the copy loop with
 * start and completion log entries. The completion entry records the number of inserted documents
 * under "authStates".
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MigrationDescriptor(version=52)
public class Migration_052_AuthenticationStates extends MigrationZenretor3 {
  
  private static final Logger log = LoggerFactory.getLogger(Migration_052_AuthenticationStates.class);
  
  @Override
  public void execute(DB db) throws Exception {
    this.db = db;
    this.migrationLog = db.getCollection("migrationLog");
    migrateAuthStates(db);
  }

  private void migrateAuthStates(DB db) {
    log(LogLevel.INFO, "migrateAuthStates", "started");
    DBCollection sourceAuthStates = getOldCollection(db, "authenticationStates");
    DBCollection targetAuthStates = db.getCollection("authenticationStates");
    int count = migrateAuthStates(sourceAuthStates, targetAuthStates);
    log(LogLevel.INFO, "migrateAuthStates", "completed", dbo("authStates", count));
  }

  private int migrateAuthStates(DBCollection sourceAuthStates, DBCollection targetAuthStates) {
    int count = 0;
    // The cursor is read in snapshot mode so no state is returned twice. Each state is converted
    // in place before insert, which makes the inserted document the renamed one.
    DBCursor cursor = sourceAuthStates.find().snapshot();
    while (cursor.hasNext()) {
      BasicDBObject state = (BasicDBObject) cursor.next();
      // The string of the document is only built when debug logging is on. It is written before
      // conversion because convertAuthState mutates this object.
      if (log.isDebugEnabled()) {
        log.debug("  authState = "+state);
      }
      convertAuthState(state);
      if (log.isDebugEnabled()) {
        log.debug("  authState → "+state);
      }
      targetAuthStates.insert(state);
      count++;
    }
    return count;
  }
  
  private void convertAuthState(BasicDBObject authState) {
    // A null state aborts the migration. States inserted before it remain in the target.
    if (authState==null) {
      throw new IllegalArgumentException("Cannot convert null authenticationState");
    }
    
    renameField(authState, "acc", "accountId");
    renameField(authState, "ex", "expires");
    renameField(authState, "nc", "nonce");
    renameField(authState, "oz", "organizationId");
    renameField(authState, "p", "path");
    renameField(authState, "rt", "redirectTo");
    renameField(authState, "rf", "reference");
    renameField(authState, "sk", "serviceKey");
    renameField(authState, "st", "state");
    renameField(authState, "u", "userId");
  }
}
