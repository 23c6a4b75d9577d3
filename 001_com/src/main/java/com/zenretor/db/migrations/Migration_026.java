/*
 * Lower-cases the invitee value "i" on licenses and writes only documents whose value actually
 * changes.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

@MigrationDescriptor(version = 26)
public class Migration_026 extends DefaultMigration {

  private static final boolean DEBUG = false;
  
  @Override
  public void execute(DB db) throws Exception {
    DBCollection licenses = db.getCollection("licenses");
    DBCursor dbCursor = licenses.find(BasicQueryUtil.exists("i", true));
    while (dbCursor.hasNext()) {
      DBObject license = dbCursor.next();
      Object inviteeObj = license.get("i");
      // Documents where "i" holds anything other than a String are passed over.
      if(inviteeObj!=null && inviteeObj instanceof String) {
        String invitee = (String) inviteeObj;
        // For example, "MixedCase" becomes "mixedcase", while a value that is already lower-case
        // skips the write.
        if(!invitee.equals(invitee.toLowerCase())) {
          // A $set on "i" keyed by _id changes just that field instead of saving the whole
          // document.
          update(licenses, BasicQueryUtil.q("_id", license.get("_id")), BasicQueryUtil.q("$set", BasicQueryUtil.q("i", invitee.toLowerCase())), false, false);
        }
      }
    }
  }

}
