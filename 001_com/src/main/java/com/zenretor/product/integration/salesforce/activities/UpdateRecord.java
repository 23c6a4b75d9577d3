/*
 * Defines an update step. It holds a text binding for the record id, which is checked against the
 * text type during reference checking, and names its output "updatedRecordId". The fluent setters
 * return this class for chaining.
 */
package com.zenretor.product.integration.salesforce.activities;

import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.api.workflow.Binding;

import org.bson.types.ObjectId;

@TypeName("sfUpdateRecord")
public class UpdateRecord extends SalesforceActivity {

  protected Binding<String> recordsId;
  public static final String OUTPUT_RECORD = "updatedRecordId";

  public void checkReferences(WorkflowReferenceContext ctx) {
    super.checkReferences(ctx);
    recordsId = ctx.checkTypedBinding(TextType.INSTANCE, recordsId);
  }

  @Override
  public UpdateRecord accountId(ObjectId accountId) {
    super.setAccountId(accountId);
    return this;
}

  public UpdateRecord typeId(ObjectId typeId) {
    // Stores through setTypeId into the inherited typeId, which the runtime copies during parse.
    this.setTypeId(typeId);
    return this;
  }

  public Binding<String> getRecordsId() {
    return recordsId;
  }

  public void setRecordsId(Binding<String> recordsId) {
    this.recordsId = recordsId;
  }

  public UpdateRecord recordsId(Binding<String> recordsId) {
    this.recordsId = recordsId;
    return this;
  }
}
