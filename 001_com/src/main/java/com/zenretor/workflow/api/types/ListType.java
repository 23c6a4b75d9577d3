/*
 * Data type for lists of one element type. The element type decides the value type and is kept in
 * BPMN as an elementType extension element. It is written with its type attribute plus its own
 * content, and read back polymorphically from that attribute.
 */
package com.zenretor.workflow.api.types;

import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.json.GenericType;
import com.zenretor.workflow.api.json.TypeName;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Lists of values of one element type.
 */
@TypeName("list")
public class ListType extends DataType {

  protected DataType elementType;

  /**
   * Leaves the element type null, so values are plain Lists.
   */
  public ListType() {
  }

  public ListType(DataType elementType) {
    this.elementType = elementType;
  }

  public DataType getElementType() {
    return elementType;
  }

  @Override
  public Type getValueType() {
    // A list of NumberType yields List of Number for the JSON reader; with no element type the
    // result is a bare List.
    return elementType != null ? new GenericType(List.class, elementType.getValueType()) : List.class;
  }

  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    r.startExtensionElements();
    XmlElement elementTypeXml = r.readElementZenretor("elementType");
    if (elementTypeXml != null) {
      elementType = r.readPolymorphicZenretor(elementTypeXml, DataType.class);
    }
    r.endExtensionElements();
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    if (elementType != null) {
      w.startExtensionElements();
      w.startElementZenretor("elementType");
      w.writeTypeAttribute(elementType);
      // Nested content, such as a DateType kind attribute, goes inside the elementType element.
      elementType.writeBpmn(w);
      w.endElement();
      w.endExtensionElements();
    }
  }
}
