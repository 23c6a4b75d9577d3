package com.zenretor.workflow.api.bpmn;

import com.zenretor.workflow.api.model.RelativeTime;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.api.workflow.Trigger;

import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Reads workflow objects from BPMN 2.0 XML. The reader has a current element; every
 * {@link #startElement(XmlElement)} and {@link #startExtensionElements()} is matched by
 * {@link #endElement()} and {@link #endExtensionElements()}. Methods ending in Bpmn use the BPMN
 * namespace, methods ending in Zenretor the extension namespace http://zenretor.com/bpmn20. Reading
 * an element consumes it, so what is left can be kept as unparsed BPMN.
 */
public interface BpmnReader {

  /** Makes the given child element of the current element the current element. */
  void startElement(XmlElement xmlElement);

  /** Makes the parent of the current element the current element again. */
  void endElement();

  /** Makes the extensionElements child of the current element current, if there is one. */
  void startExtensionElements();

  void endExtensionElements();

  /** Returns and consumes the first child element with the given name, or null. */
  XmlElement readElementZenretor(String localPart);

  /** Returns and consumes the child elements with the given name; never null. */
  List<XmlElement> readElementsZenretor(String localPart);

  String readStringAttributeBpmn(String localPart);

  String readStringAttributeZenretor(String localPart);

  /** Returns null for a missing attribute. */
  Boolean readBooleanAttributeZenretor(String localPart);

  /** Returns null for a missing attribute. */
  Integer readIntegerAttributeZenretor(String localPart);

  /** Reads an ISO date-time attribute; null for a missing attribute. */
  LocalDateTime readDateAttributeZenretor(String localPart);

  /** Returns the text of the child element with the given name, or null. */
  String readTextZenretor(String localPart);

  /** Reads the value attribute of the child element with the given name, written by BpmnWriter.writeStringValue. */
  String readStringValue(String localPart);

  /** Reads the binding in the child element with the given name, or null. */
  <T> Binding<T> readBinding(String localPart, Class<T> type);

  /** Reads the bindings in the child elements with the given name; never null. */
  <T> List<Binding<T>> readBindings(String localPart);

  /** Reads the relative time in the child element with the given name, or null. */
  RelativeTime readRelativeTimeZenretor(String localPart);

  /**
   * Creates the subclass of the given type named by the type attribute of the element and reads
   * its content from the element.
   */
  <T> T readPolymorphicZenretor(XmlElement xmlElement, Class<T> type);

  /** Reads the trigger of the current element, chosen by its type attribute. */
  Trigger readTriggerZenretor();
}
