/*
 * Workflow model element for a Zapier connector step. It is serialized under the type name
 * zapierConnector and mapped to a BPMN serviceTask carrying the same type attribute. It refers to
 * a stored Zapier descriptor by descriptorId and carries an optional form, and ZapierActivityImpl
 * reads the id while parsing.
 */
package com.zenretor.product.integration.zapier.activities;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.product.form.Form;
import com.zenretor.product.integration.Accountable;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.bpmn.BpmnTypeAttribute;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Activity;

import org.bson.types.ObjectId;

@TypeName(ZapierActivity.KEY)
@BpmnElement("serviceTask")
@BpmnTypeAttribute(attribute="type", value=ZapierActivity.KEY)
public class ZapierActivity extends Activity implements FeatureComponent, Checkable, Accountable {

  public static final String KEY = "zapierConnector";

  public ObjectId descriptorId;

  public static String getActivityName() {
    return I18nUtil.i18n("Zapier Connector");
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    // Stores back whatever id the reference context returns, so a remapped descriptor id replaces
    // the old one on the activity.
    descriptorId = ctx.checkDescriptor(descriptorId);
  }
  
  /**
   * No sanity rules are checked for this step.
   */
  @Override
  public void checkSanity(WorkflowSanityContext ctx) {

  }

  protected Form form;

  @Override
  public String getFeature() {
    return "Service.Zapier";
  }

  public ObjectId getDescriptorId() {
    return descriptorId;
  }

  public void setDescriptorId(ObjectId descriptorId) {
    this.descriptorId = descriptorId;
  }

  public ZapierActivity descriptorId(ObjectId descriptorId) {
    this.descriptorId = descriptorId;
    return this;
  }

  /**
   * Always null, and setAccountId discards its argument, so no account is linked to this step.
   */
  @Override
  public ObjectId getAccountId() {
    return null;
    //TODO: Need implementation of this accountstuff
  }

  @Override
  public void setAccountId(ObjectId accountId) {
  }
  
  @Override
  public String getName() {
    return super.getName();
  }
  
  @Override
  public void setName(String name) {
    super.setName(name);
  }
  
  /**
   * Overridden so the fluent setter returns ZapierActivity and chaining keeps the subclass type;
   * id(String) does the same.
   */
  @Override
  public ZapierActivity name(String name) {
    super.name(name);
    return this;
  }

  @Override
  public String getId() {
    return super.getId();
  }
  
  @Override
  public void setId(String id) {
    super.setId(id);
  }
  
  @Override
  public ZapierActivity id(String id) {
    super.id(id);
    return this;
  }
  
  public Form getForm() {
    return form;
  }
  
  public void setForm(Form form) {
    this.form = form;
  }
  
  public ZapierActivity form(Form form) {
    this.form = form;
    return this;
  }
}
