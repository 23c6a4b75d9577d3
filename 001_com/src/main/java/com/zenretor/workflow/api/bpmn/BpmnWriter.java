package com.zenretor.workflow.api.bpmn;

import com.zenretor.workflow.api.model.RelativeTime;
import com.zenretor.workflow.api.workflow.Binding;

import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Writes workflow objects as BPMN 2.0 XML. The writer has a current element; every
 * startElement... and {@link #startExtensionElements()} is matched by {@link #endElement()} and
 * {@link #endExtensionElements()}. Attributes may be written after child elements. Methods ending
 * in Bpmn use the BPMN namespace, methods ending in Zenretor the extension namespace
 * http://zenretor.com/bpmn20 (prefix "e"). Null values write nothing.
 */
public interface BpmnWriter {

  void startElementBpmn(String localPart);

  void startElementZenretor(String localPart);

  void endElement();

  /** Makes the extensionElements child of the current element current, creating it if needed. */
  void startExtensionElements();

  void endExtensionElements();

  /** Writes the type name of the object's class as the type attribute of the current element. */
  void writeTypeAttribute(Object object);

  /** Writes an id attribute, made a valid XML id. */
  void writeIdAttributeBpmn(String localPart, String id);

  void writeStringAttributeBpmn(String localPart, String value);

  void writeStringAttributeZenretor(String localPart, String value);

  void writeBooleanAttributeZenretor(String localPart, Boolean value);

  void writeIntegerAttributeZenretor(String localPart, Integer value);

  /** Writes the date as an ISO date-time attribute. */
  void writeDateAttributeZenretor(String localPart, LocalDateTime value);

  /** Writes the text of the current element. */
  void writeText(String text);

  void writeTextElementBpmn(String localPart, String text);

  void writeTextElementZenretor(String localPart, String text);

  void writeCDataTextZenretor(String localPart, String text);

  /** Writes an extension element with the given name and the value as the named attribute. */
  void writeStringValue(String localPart, String attributeLocalPart, Object value);

  void writeBinding(String localPart, Binding<?> binding);

  void writeBindings(String localPart, List<? extends Binding<?>> bindings);

  void writeRelativeTimeZenretor(String localPart, RelativeTime relativeTime);
}
