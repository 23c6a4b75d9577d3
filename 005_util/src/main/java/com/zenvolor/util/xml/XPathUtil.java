package com.zenvolor.util.xml;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates XPath evaluators. XPath objects are not thread-safe, so each call gives a new one.
 */
public class XPathUtil {

  /**
   * Binds the prefixes of {@link XmlNamespace} (xsl:, fo:) to their namespaces.
   */
  private static final NamespaceContext NAMESPACES = new NamespaceContext() {
    @Override
    public String getNamespaceURI(String prefix) {
      for (XmlNamespace namespace : XmlNamespace.values()) {
        if (namespace.getPrefix().equals(prefix)) {
          return namespace.getUri();
        }
      }
      return XMLConstants.NULL_NS_URI;
    }

    @Override
    public String getPrefix(String namespaceURI) {
      for (XmlNamespace namespace : XmlNamespace.values()) {
        if (namespace.getUri().equals(namespaceURI)) {
          return namespace.getPrefix();
        }
      }
      return null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
      String prefix = getPrefix(namespaceURI);
      return prefix == null ? Collections.<String>emptyIterator() : Collections.singleton(prefix).iterator();
    }
  };

  /**
   * A plain XPath without namespace prefixes.
   */
  public static XPath getXPath() {
    return XPathFactory.newInstance().newXPath();
  }

  /**
   * An XPath in which the prefixes xsl: and fo: name the XSLT and XSL-FO namespaces.
   */
  public static XPath getXPathZenvolor() {
    XPath xpath = getXPath();
    xpath.setNamespaceContext(NAMESPACES);
    return xpath;
  }

  /**
   * The nodes the query selects, evaluated from the node with the xsl: and fo: prefixes bound.
   */
  public static NodeList getQueryResult(Node node, String query) throws XPathExpressionException {
    return (NodeList) getXPathZenvolor().evaluate(query, node, XPathConstants.NODESET);
  }
}
