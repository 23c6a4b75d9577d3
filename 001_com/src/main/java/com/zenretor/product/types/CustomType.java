/*
 * A workflow type that points to a type descriptor by ObjectId. The id is saved to BPMN as a
 * descriptorId attribute and read back from it, and the reference check may replace it with the id
 * that the context returns. The type has no sanity rules of its own.
 */
package com.zenretor.product.types;

import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.DataType;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TypeName("custom")
public class CustomType extends DataType implements Checkable {
  private static final Logger LOGGER = LoggerFactory.getLogger(CustomType.class);

  protected ObjectId id;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public CustomType id(ObjectId id) {
    this.id = id;
    return this;
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    // Whatever the context returns replaces the stored id, so a remapped descriptor is picked up
    // here.
    id = ctx.checkDescriptor(id);
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }

  @Override
  public void readBpmn(BpmnReader r) {
    String descriptorId = r.readStringAttributeZenretor("descriptorId");
    if (descriptorId!=null) {
      // An unparsable descriptorId is logged and ignored, which leaves any earlier id in place.
      try {
        this.id = new ObjectId(descriptorId);
      } catch (IllegalArgumentException e) {
        LOGGER.warn("Couldn't parse custom type id.", e);
      }
    }
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    // With no id, nothing is written, so reading the BPMN back leaves id unset.
    if (id != null) {
      w.writeStringAttributeZenretor("descriptorId", id.toString());
    }
  }
}
