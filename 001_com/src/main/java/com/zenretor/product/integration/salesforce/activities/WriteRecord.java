/*
 * Defines a create step. It has no record-id binding, only the type and account ids from its base
 * class, and an output named "createdRecordId" for the new record's id.
 */
package com.zenretor.product.integration.salesforce.activities;

import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.json.TypeName;

import org.bson.types.ObjectId;

@TypeName("sfWriteRecord")
public class WriteRecord extends SalesforceActivity {

  public static final String OUTPUT_RECORD = "createdRecordId";

  public static String getActivityName(){
    return I18nUtil.i18n("Write Record");
  }

  @Override
  public WriteRecord accountId(ObjectId accountId) {
  super.setAccountId(accountId);
  return this;
   }

  public WriteRecord typeId(ObjectId typeId) {
    this.setTypeId(typeId);
    return this;
  }
}
