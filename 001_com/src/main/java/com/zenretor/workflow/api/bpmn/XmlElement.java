package com.zenretor.workflow.api.bpmn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A small DOM element with namespaced attributes, child elements and text. Workflow elements keep
 * the BPMN they were read from but did not use in it, and stored data holds it, so the fields are
 * plain values: no keys contain namespace URIs and there is no link to the parent.
 */
public class XmlElement {

  public static final String BPMN_URI = "http://www.omg.org/spec/BPMN/20100524/MODEL";

  /** namespace URI of the element, null when it has none */
  public String namespaceUri;
  public String localName;
  /** namespace URIs declared on this element, by prefix */
  public Map<String, String> namespaces;
  /** attributes in document order */
  public List<XmlAttribute> attributes;
  /** child elements in document order */
  public List<XmlElement> children;
  public String text;

  /** A namespaced attribute; the namespace URI is null for attributes without prefix. */
  public static class XmlAttribute {
    public String namespaceUri;
    public String localName;
    public String value;
  }

  public String getText() {
    return text;
  }

  /** Returns the local name if this is an element of the BPMN namespace, null otherwise. */
  public String getLocalBPMNName() {
    return BPMN_URI.equals(namespaceUri) ? localName : null;
  }

  public void addNamespace(String namespaceUri, String prefix) {
    if (namespaces == null) {
      namespaces = new LinkedHashMap<>();
    }
    namespaces.put(prefix, namespaceUri);
  }

  /** Sets the attribute, replacing the value it had. */
  public void addAttribute(String namespaceUri, String localName, String value) {
    XmlAttribute attribute = findAttribute(namespaceUri, localName);
    if (attribute == null) {
      attribute = new XmlAttribute();
      attribute.namespaceUri = namespaceUri;
      attribute.localName = localName;
      if (attributes == null) {
        attributes = new ArrayList<>();
      }
      attributes.add(attribute);
    }
    attribute.value = value;
  }

  public String getAttribute(String namespaceUri, String localName) {
    XmlAttribute attribute = findAttribute(namespaceUri, localName);
    return attribute != null ? attribute.value : null;
  }

  /** Removes the attribute and returns its value, or null if there was no such attribute. */
  public String removeAttribute(String namespaceUri, String localName) {
    XmlAttribute attribute = findAttribute(namespaceUri, localName);
    if (attribute == null) {
      return null;
    }
    attributes.remove(attribute);
    return attribute.value;
  }

  protected XmlAttribute findAttribute(String namespaceUri, String localName) {
    if (attributes != null) {
      for (XmlAttribute attribute : attributes) {
        if (Objects.equals(namespaceUri, attribute.namespaceUri) && Objects.equals(localName, attribute.localName)) {
          return attribute;
        }
      }
    }
    return null;
  }

  /** Returns the first child element with the given name, or null. */
  public XmlElement getElement(String namespaceUri, String localName) {
    if (children != null) {
      for (XmlElement child : children) {
        if (child.is(namespaceUri, localName)) {
          return child;
        }
      }
    }
    return null;
  }

  public XmlElement createChildElement(String namespaceUri, String localName) {
    XmlElement child = new XmlElement();
    child.namespaceUri = namespaceUri;
    child.localName = localName;
    if (children == null) {
      children = new ArrayList<>();
    }
    children.add(child);
    return child;
  }

  public XmlElement getOrCreateChildElement(String namespaceUri, String localName) {
    XmlElement child = getElement(namespaceUri, localName);
    return child != null ? child : createChildElement(namespaceUri, localName);
  }

  /** Removes the child elements with the given name and returns them, or null if there were none. */
  public List<XmlElement> removeElements(String namespaceUri, String localName) {
    List<XmlElement> removed = null;
    if (children != null) {
      Iterator<XmlElement> iterator = children.iterator();
      while (iterator.hasNext()) {
        XmlElement child = iterator.next();
        if (child.is(namespaceUri, localName)) {
          iterator.remove();
          if (removed == null) {
            removed = new ArrayList<>();
          }
          removed.add(child);
        }
      }
    }
    return removed;
  }

  protected boolean is(String namespaceUri, String localName) {
    return Objects.equals(this.namespaceUri, namespaceUri) && Objects.equals(this.localName, localName);
  }
}
