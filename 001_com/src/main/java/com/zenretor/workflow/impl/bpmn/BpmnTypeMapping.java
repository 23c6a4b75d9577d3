package com.zenretor.workflow.impl.bpmn;

/**
 * Maps a BPMN element to the activity class it is read into. Several classes can share an element
 * name (e.g. serviceTask); they are told apart by the value of an extension attribute or by a
 * required BPMN child element. The mappings handed out by {@link BpmnMappings} are copies, so a
 * reader may change the type of the mapping it got.
 */
public class BpmnTypeMapping {

  public Class<?> type;
  /** local name of the BPMN element */
  protected String bpmnElement;
  /** local name of the extension attribute that tells the type, or null */
  protected String typeAttribute;
  protected String typeAttributeValue;
  /** local name of the BPMN child element that tells the type, or null */
  protected String typeChildElement;
  protected boolean typeChildElementRequired;

  protected BpmnTypeMapping copy() {
    BpmnTypeMapping copy = new BpmnTypeMapping();
    copy.type = type;
    copy.bpmnElement = bpmnElement;
    copy.typeAttribute = typeAttribute;
    copy.typeAttributeValue = typeAttributeValue;
    copy.typeChildElement = typeChildElement;
    copy.typeChildElementRequired = typeChildElementRequired;
    return copy;
  }

  /** True if the element can only be told by its element name. */
  protected boolean isDefault() {
    return typeAttribute == null && !typeChildElementRequired;
  }
}
