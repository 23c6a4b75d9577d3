/*
 * Streams the XML with a StAX reader from one shared factory and builds the element tree in a
 * single pass. Two stacks move in step, one holding the open elements and one the text gathered
 * for each. A start tag creates an element, attaches it to the element on top of the stack or
 * makes it the root, and pushes it. An end tag pops both stacks and keeps the text unless it is
 * blank. Stream errors and a document without an element both end in XmlParsingError, and the
 * finally block closes any stream reader that was created.
 */
package com.zenretor.workflow.impl.bpmn.xml;

import com.zenretor.workflow.api.bpmn.XmlElement;

import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Parses an XML document into a tree of {@link XmlElement}s. Namespace declarations, namespaced
 * attributes and text are kept; text that is only whitespace (indentation) is dropped. DTDs and
 * external entities are not processed.
 */
public class XmlReader {

  /**
   * Created once when the class loads and shared by all calls.
   */
  private static final XMLInputFactory INPUT_FACTORY = createInputFactory();

  private static XMLInputFactory createInputFactory() {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
    factory.setProperty(XMLInputFactory.IS_COALESCING, true);
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    return factory;
  }

  /**
   * Returns the document element.
   * @throws XmlParsingError if the text is not well-formed XML
   */
  public static XmlElement parseXml(Reader reader) {
    // Declared outside the try so the finally block can close it; it stays null when creating the
    // reader fails.
    XMLStreamReader xml = null;
    try {
      xml = INPUT_FACTORY.createXMLStreamReader(reader);
      Deque<XmlElement> elements = new ArrayDeque<>();
      Deque<StringBuilder> texts = new ArrayDeque<>();
      XmlElement root = null;
      while (xml.hasNext()) {
        int event = xml.next();
        if (event == XMLStreamConstants.START_ELEMENT) {
          XmlElement element = createElement(xml);
          // An empty stack means no element is open, so this is the document element.
          if (elements.isEmpty()) {
            root = element;
          } else {
            XmlElement parent = elements.peek();
            // The list is created only for an element that gets a child, so leaf elements keep
            // children null.
            if (parent.children == null) {
              parent.children = new ArrayList<>();
            }
            parent.children.add(element);
          }
          elements.push(element);
          // Pushed together with the element, so the top builder always belongs to the top
          // element.
          texts.push(new StringBuilder());
        } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
          // Text seen while no element is open has no owner and is dropped.
          if (!texts.isEmpty()) {
            // A child's text goes into the child's builder, so a parent keeps only its direct
            // text, e.g. <a>x<b>y</b>z</a> gives a "xz" and b "y".
            texts.peek().append(xml.getText());
          }
        } else if (event == XMLStreamConstants.END_ELEMENT) {
          XmlElement element = elements.pop();
          String text = texts.pop().toString();
          // Blank text leaves element.text unset; other text is kept as read, surrounding
          // whitespace included.
          if (!text.trim().isEmpty()) {
            element.text = text;
          }
        }
      }
      // Guards the case where the stream ends without any start tag having been read.
      if (root == null) {
        throw new XmlParsingError("The document has no element", null);
      }
      return root;
    } catch (XMLStreamException e) {
      throw new XmlParsingError(e.getMessage(), e);
    } finally {
      close(xml);
    }
  }

  private static XmlElement createElement(XMLStreamReader xml) {
    XmlElement element = new XmlElement();
    element.namespaceUri = emptyToNull(xml.getNamespaceURI());
    element.localName = xml.getLocalName();
    // Only the namespace declarations made on this element itself; a missing prefix (the default
    // namespace) is stored as "".
    for (int i = 0; i < xml.getNamespaceCount(); i++) {
      String prefix = xml.getNamespacePrefix(i);
      element.addNamespace(xml.getNamespaceURI(i), prefix != null ? prefix : "");
    }
    for (int i = 0; i < xml.getAttributeCount(); i++) {
      // An attribute without a namespace gets null rather than empty text, the same as the
      // element's own namespace.
      element.addAttribute(emptyToNull(xml.getAttributeNamespace(i)), xml.getAttributeLocalName(i), xml.getAttributeValue(i));
    }
    return element;
  }

  private static String emptyToNull(String text) {
    return text == null || text.isEmpty() ? null : text;
  }

  private static void close(XMLStreamReader xml) {
    if (xml != null) {
      try {
        // A failure on close is ignored, leaving the built tree or the earlier error as the
        // outcome.
        xml.close();
      } catch (XMLStreamException e) {
        // the document is read already
      }
    }
  }
}
