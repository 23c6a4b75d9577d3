package com.zenvolor.util.xml;

/**
 * XML namespaces used in generated documents, with their usual prefix.
 */
public enum XmlNamespace {

  XSL("xsl", "http://www.w3.org/1999/XSL/Transform"),
  FO("fo", "http://www.w3.org/1999/XSL/Format");

  private final String prefix;
  private final String uri;

  XmlNamespace(String prefix, String uri) {
    this.prefix = prefix;
    this.uri = uri;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getUri() {
    return uri;
  }
}
