/*
 * Declares a data type whose values reference objects held by a connector, naming the connector
 * type by an ObjectId. The id travels through BPMN as an id attribute on an options extension
 * element, which readBpmn reads and writeBpmn writes.
 */
package com.zenretor.product.integration.connector;

import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.DataType;

import java.lang.reflect.Type;

import org.bson.types.ObjectId;

/**
 * A reference to an external object that is managed by a connector.
 */
@TypeName("connectorReference")
public class ConnectorReferenceType extends DataType implements Checkable {

  protected ObjectId id;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public ConnectorReferenceType id(ObjectId id) {
    this.id = id;
    return this;
  }

  @Override
  public Type getValueType() {
    // Referenced values are held as String, and ConnectorReferenceTypeImpl casts them to String
    // when it fetches objects.
    return String.class;
  }

  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    r.startExtensionElements();
    XmlElement options = r.readElementZenretor("options");
    // Without an options element, id keeps whatever value it already had.
    if (options!=null) {
      r.startElement(options);
      String idString = r.readStringAttributeZenretor("id");
      id = idString !=null ? new ObjectId(idString) : null;
      r.endElement();
    }
    r.endExtensionElements();
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    w.startExtensionElements();
    w.startElementZenretor("options");
    // The options element is always written, even when id is null.
    w.writeStringAttributeZenretor("id", id!=null ? id.toString() : null);
    w.endElement();
    w.endExtensionElements();
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    if (id!=null) {
    }
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }
}
