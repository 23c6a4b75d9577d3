/*
 * Base for service activity definitions that only carry an account id. The reference check
 * replaces the id with the context's result, and the BPMN reader and writer keep it in the
 * extension elements.
 */
package com.zenretor.product.activities;

import com.zenretor.product.bpmn.BpmnHelper;
import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.workflow.Activity;

import org.bson.types.ObjectId;

public abstract class AbstractServiceActivity extends Activity implements Checkable {

  protected ObjectId accountId;

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    accountId = ctx.checkAccount(accountId);
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }

  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    r.startExtensionElements();

    // The account id is read inside the extension block, between start and end.
    accountId = BpmnHelper.readAccountId(r);
    
    r.endExtensionElements();
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    w.startExtensionElements();

    BpmnHelper.writeAccountId(w, accountId);
    
    w.endExtensionElements();
  }
}
