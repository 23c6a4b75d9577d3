package com.zenretor.workflow.impl.bpmn.xml;

/**
 * Thrown when a text is not well-formed XML.
 */
public class XmlParsingError extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public XmlParsingError(String message, Throwable cause) {
    super(message, cause);
  }
}
