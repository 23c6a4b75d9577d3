/*
 * Defines a read step that fetches one record by id. It carries a text binding for the record id
 * and names its single output "record". The runtime uses that output name to find the variable
 * that receives the fetched field values.
 */
package com.zenretor.product.integration.salesforce.activities;

import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.api.workflow.Binding;

import org.bson.types.ObjectId;

@TypeName("sfReadRecord")
public class ReadRecord extends SalesforceActivity {

  protected Binding<String> recordsId;

  public static final String OUTPUT_RECORD = "record";

  public void checkReferences(WorkflowReferenceContext ctx) {
    super.checkReferences(ctx);
    recordsId = ctx.checkTypedBinding(TextType.INSTANCE, recordsId);
  }

  /**
   * Returns the display label through I18nUtil.i18n rather than as a fixed string.
   */
  public static String getActivityName(){
    return I18nUtil.i18n("Read Record");
  }

  @Override
  public ReadRecord accountId(ObjectId accountId) {
    super.setAccountId(accountId);
    return this;
  }

  /**
   * The getter and setters use the raw Binding type while the field is typed, so a binding of any
   * value type can be assigned here.
   */
  public Binding getRecordsId() {
    return recordsId;
  }

  public void setRecordsId(Binding recordsId) {
    this.recordsId = recordsId;
  }

  public ReadRecord recordsId(Binding recordsId) {
    this.recordsId = recordsId;
    return this;
  }

  public ReadRecord typeId(ObjectId typeId) {
    this.typeId = typeId;
    return this;
  }
}
