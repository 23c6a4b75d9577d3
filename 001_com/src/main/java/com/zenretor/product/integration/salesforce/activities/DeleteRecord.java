/*
 * Describes a workflow step that deletes one record in a connected account. It holds the account
 * and type ids from its base class plus a text binding for the record id. The fluent setters
 * return this class so that calls can be chained.
 */
package com.zenretor.product.integration.salesforce.activities;

import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.api.workflow.Binding;

import org.bson.types.ObjectId;

@TypeName("sfDeleteRecord")
public class DeleteRecord extends SalesforceActivity {

  protected Binding<String> recordsId;

  @Override
  public DeleteRecord accountId(ObjectId accountId) {
    super.setAccountId(accountId);
    return this;
  }

  public Binding<String> getRecordsId() {
    return recordsId;
  }

  public void setRecordsId(Binding<String> recordsId) {
    this.recordsId = recordsId;
  }

  public DeleteRecord recordsId(Binding<String> recordsId) {
    this.recordsId = recordsId;
    return this;
  }

  public DeleteRecord typeDescriptorId(ObjectId typeId) {
    this.typeId = typeId;
    return this;
  }

  public void checkReferences(WorkflowReferenceContext ctx) {
    super.checkReferences(ctx);

    // The field is replaced by what the checker returns for the text type, and the runtime's parse
    // later reads that checked binding.
    recordsId = ctx.checkTypedBinding(TextType.INSTANCE, recordsId);
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }

}
