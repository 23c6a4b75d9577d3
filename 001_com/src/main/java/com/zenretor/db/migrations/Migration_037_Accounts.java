/*
 * Copies every old account into the new accounts collection, converting each one in place before
 * it is inserted with its original _id. The class name, serviceKey, userId and access control list
 * are converted for every account. After that, the abbreviated fields of four known types are
 * renamed. An account of any other type is logged as an error but still inserted with only the
 * shared changes.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MigrationDescriptor(version = 37)
public class Migration_037_Accounts extends MigrationZenretor3 {

  private static final Logger log = LoggerFactory.getLogger(Migration_037_Accounts.class);

  private DBCollection sourceAccounts;
  private DBCollection targetAccounts;

  @Override
  public void execute(DB db) throws Exception {
    this.db = db;
    this.migrationLog = db.getCollection("migrationLog");

    this.sourceAccounts = getOldCollection(db, "accounts");
    this.targetAccounts = db.getCollection("accounts");

    migrateAccounts();
  }


  private void migrateAccounts() {
    log(LogLevel.INFO, "migrateAccounts", "started");

    int count = 0;
    DBCursor accounts = sourceAccounts.find();
    // snapshot keeps each source account from being read, and so inserted, twice.
    accounts.snapshot();
    while (accounts.hasNext()) {
      BasicDBObject account = (BasicDBObject) accounts.next();

      convertAccount(account);
      targetAccounts.insert(new DBObject[]{account});
      count++;
    }

    log(LogLevel.INFO, "migrateAccounts", "completed", dbo("accounts", count));
  }


  /**
   * A null account is rejected with an exception, which stops the whole migration.
   */
  private void convertAccount(BasicDBObject account) {
    if (account == null) {
      throw new IllegalArgumentException("Cannot convert null account");
    }
    ObjectId accountId = account.getObjectId("_id");

    convertClassName(account);
    renameField(account, "s", "serviceKey");
    renameField(account, "u", "userId");
    convertAccessControlList(account, dbo("accountId", accountId));

    // type is read after the shared conversions, so the branch sees the account as
    // convertClassName left it.
    String type = account.getString("type");

    if ("googleDrive".equals(type)) {
      renameField(account, "e", "email");
      renameField(account, "at", "accessToken");
      renameField(account, "rt", "refreshToken");
      renameField(account, "nauth", "needsAuthorization");

    } else if ("salesforce".equals(type)) {
      renameField(account, "e", "email");
      renameField(account, "iu", "instanceUrl");
      renameField(account, "at", "accessToken");
      renameField(account, "rt", "refreshToken");
      renameField(account, "nauth", "needsAuthorization");

    } else if ("zenvolor".equals(type)) {
      renameField(account, "bu", "baseUrl");

      // The old st map of option id to name becomes a list of id and name objects under states, in
      // the map's key order. For example, st {a: "Open"} becomes states [{id: a, name: Open}].
      // When st is absent nothing is added, and remove has already taken st off the account.
      BasicDBList newStateOptions = new BasicDBList();
      BasicDBObject oldStateOptions = (BasicDBObject) account.remove("st");
      if (oldStateOptions != null) {
        for (String choiceOptionId : oldStateOptions.keySet()) {
           newStateOptions.add(dbo("id", choiceOptionId).append("name", oldStateOptions.get(choiceOptionId)));
        }
        account.put("states", newStateOptions);
      }

    } else if ("box".equals(type)) {
      renameField(account, "at", "accessToken");
      renameField(account, "rt", "refreshToken");
      renameField(account, "ate", "accessTokenExpiration");
      renameField(account, "e", "email");
      renameField(account, "nauth", "needsAuthorization");

    } else {
      // The account is still inserted after this error, with only the shared fields converted.
      log(LogLevel.ERROR, "migrateAccounts", "invalid account type", dbo("accountId", accountId).append("type", type));
    }

  }

}
