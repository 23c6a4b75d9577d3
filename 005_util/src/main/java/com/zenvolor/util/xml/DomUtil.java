package com.zenvolor.util.xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for DOM documents.
 */
public class DomUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(DomUtil.class);

  /**
   * The document as indented XML text, or null if it cannot be written.
   */
  public static String createStringFromDocument(Document document) {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(document), new StreamResult(writer));
      return writer.toString();
    } catch (TransformerException e) {
      LOGGER.warn("Could not write the document as text", e);
      return null;
    }
  }

  /**
   * Copies the nodes into a list. A NodeList of child nodes is live, so the copy is what callers
   * iterate over while they move or remove those nodes.
   */
  public static List<Node> toList(NodeList nodeList) {
    List<Node> list = new ArrayList<Node>(nodeList.getLength());
    for (int i = 0; i < nodeList.getLength(); i++) {
      list.add(nodeList.item(i));
    }
    return list;
  }
}
