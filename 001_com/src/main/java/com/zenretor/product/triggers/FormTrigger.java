package com.zenretor.product.triggers;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.product.form.Form;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.api.workflow.Trigger;

/**
 * Starts a case when a user submits the start form; the form's fields are bound to workflow
 * variables.
 */
@TypeName("form")
public class FormTrigger extends Trigger implements FeatureComponent, Checkable {

  protected Form form;
  /** Shown to the user who starts a case with this trigger. */
  protected String description;

  public Form getForm() {
    return form;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String getFeature() {
    return "Trigger.Form";
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    if (form != null) {
      form.checkReferences(ctx);
    }
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }

  /** The form has no BPMN form, so it is kept as JSON. */
  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    description = r.readStringAttributeZenretor("description");
    Binding<Form> formBinding = r.readBinding("form", Form.class);
    if (formBinding != null && formBinding.getValue() != null) {
      form = formBinding.getValue();
    }
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    w.startElementZenretor("trigger");
    w.writeTypeAttribute(this);
    super.writeBpmn(w);
    w.writeStringAttributeZenretor("description", description);
    if (form != null) {
      w.writeBinding("form", new Binding<Form>().value(form));
    }
    w.endElement();
  }
}
