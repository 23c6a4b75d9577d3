package com.zenretor.workflow.impl.bpmn;

/**
 * Thrown when a well-formed XML document does not conform to the BPMN 2.0 schema.
 */
public class BpmnSchemaValidationError extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public BpmnSchemaValidationError(String message, Throwable cause) {
    super(message, cause);
  }
}
