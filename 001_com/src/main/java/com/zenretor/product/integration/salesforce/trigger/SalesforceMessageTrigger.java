/*
 * Holds a workflow trigger that points at one Salesforce message trigger descriptor through
 * descriptorId. The id is checked against a WorkflowReferenceContext and is written to and read
 * back from a BPMN trigger element under the descriptorId attribute. Its KEY value is what the
 * descriptor returns as its trigger type, and both report the same feature string.
 */
package com.zenretor.product.integration.salesforce.trigger;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Trigger that references a Salesforce message TriggerDescriptor by its id.
 *  The descriptor gives more information about this trigger type.
 */
@TypeName("salesforceMessage")
public class SalesforceMessageTrigger extends Trigger implements FeatureComponent, CheckableTrigger {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(SalesforceMessageTrigger.class);

  public static final String KEY = "salesforceMessage";

  public static final String TRIGGER_DESCRIPTOR_ID = "descriptorId";

  public ObjectId descriptorId;

  public SalesforceMessageTrigger triggerDescriptorId(ObjectId triggerDescriptorId) {
    this.descriptorId = triggerDescriptorId;
    return this;
  }

  public ObjectId getDescriptorId() {
    return descriptorId;
  }

  public void setDescriptorId(ObjectId descriptorId) {
    this.descriptorId = descriptorId;
  }

  /**
   * Overridden only to narrow the return type, so chained calls keep this class.
   */
  @Override
  public SalesforceMessageTrigger output(String key, String outputVariableId) {
    super.output(key, outputVariableId);
    return this;
  }

  @Override
  public boolean canBeReused(WorkflowReferenceContext ctx) {
    // The trigger is reusable only when the context resolves the descriptor id to a non-null
    // result.
    return ctx.checkDescriptor(descriptorId) != null;
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    // Overwrites descriptorId with whatever the context returns, so the stored reference follows
    // the context's resolution, null included.
    descriptorId = ctx.checkDescriptor(this.descriptorId);
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }

  @Override
  public String getFeature() {
    return "Trigger." + "SalesforceMessage";
  }

  // ************************* BPMN serialization **************************************************************** //

  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    descriptorId = BpmnHelper.readObjectIdAttributeZenretor(r, TRIGGER_DESCRIPTOR_ID);
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    w.startElementZenretor("trigger");
    w.writeTypeAttribute(this);
    super.writeBpmn(w);
    // A trigger without a descriptor writes no descriptorId attribute.
    if (descriptorId != null) {
      w.writeStringAttributeZenretor(TRIGGER_DESCRIPTOR_ID, descriptorId.toString());
    }
    w.endElement();
  }
}
