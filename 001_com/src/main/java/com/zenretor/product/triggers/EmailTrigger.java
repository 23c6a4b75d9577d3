package com.zenretor.product.triggers;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Trigger;

/**
 * Starts a case when an email arrives at the address of the workflow. The id of the stored email
 * goes into the variable named by emailId.
 */
@TypeName("email")
public class EmailTrigger extends Trigger implements FeatureComponent, Checkable {

  /** The id of the variable that gets the id of the email. */
  protected String emailId;

  @Override
  public String getFeature() {
    return "Trigger.Mail";
  }

  /** The variable id follows the new ids; it becomes null when the variable is not in the workflow. */
  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    emailId = ctx.lookupReplacementId(emailId);
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }

  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    emailId = r.readStringAttributeZenretor("emailId");
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    w.startElementZenretor("trigger");
    w.writeTypeAttribute(this);
    super.writeBpmn(w);
    w.writeStringAttributeZenretor("emailId", emailId);
    w.endElement();
  }
}
