/*
 * Holds the descriptor id of a Zenvolor message trigger and carries it through BPMN and reference
 * checks. readBpmn and writeBpmn store the id as a Zenretor attribute on a "trigger" element.
 * checkReferences replaces it with whatever the reference context resolves. canBeReused accepts
 * the trigger only when that resolution is non-null.
 */
package com.zenretor.model.service.zenvolor;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.product.bpmn.BpmnHelper;
import com.zenretor.product.checker.CheckableTrigger;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Trigger;

import org.bson.types.ObjectId;

/**
 * Trigger started by a Zenvolor message; descriptorId points to the descriptor it listens for.
 */
@TypeName(ZenvolorMessageTrigger.KEY)
public class ZenvolorMessageTrigger extends Trigger implements FeatureComponent, CheckableTrigger {

  public static final String KEY = "zenvolorMessage";

  /**
   * Public, and also assigned by three setters, readBpmn and checkReferences; null means no
   * descriptor is set.
   */
  public ObjectId descriptorId;

  /**
   * Same effect as descriptorId(ObjectId); both fluent setters assign the one field.
   */
  public ZenvolorMessageTrigger triggerDescriptorId(ObjectId triggerDescriptorId) {
    this.descriptorId = triggerDescriptorId;
    return this;
  }

  public ObjectId getDescriptorId() {
    return descriptorId;
  }

  public void setDescriptorId(ObjectId descriptorId) {
    this.descriptorId = descriptorId;
  }

  public ZenvolorMessageTrigger descriptorId(ObjectId descriptorId) {
    this.descriptorId = descriptorId;
    return this;
  }

  @Override
  public ZenvolorMessageTrigger output(String key, String outputVariableId) {
    super.output(key, outputVariableId);
    return this;
  }

  @Override
  public String getFeature() {
    return "Trigger.ZenvolorMessage";
  }

  /**
   * The descriptor id is read from an Zenretor attribute on the trigger element.
   */
  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    descriptorId = BpmnHelper.readObjectIdAttributeZenretor(r, "descriptorId");
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    w.startElementZenretor("trigger");
    // The type attribute comes before the inherited content and the descriptor attribute, so all
    // of them sit on this trigger element.
    w.writeTypeAttribute(this);
    super.writeBpmn(w);
    // Omitted when null, so the written element carries no descriptorId attribute at all.
    if (descriptorId!=null) {
      w.writeStringAttributeZenretor("descriptorId", descriptorId.toString());
    }
    w.endElement();
  }

  @Override
  public boolean canBeReused(WorkflowReferenceContext ctx) {
    // Asks the context without storing its answer; only checkReferences writes the resolved id
    // back.
    return ctx.checkDescriptor(descriptorId)!=null;
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    descriptorId = ctx.checkDescriptor(descriptorId);
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }

}
