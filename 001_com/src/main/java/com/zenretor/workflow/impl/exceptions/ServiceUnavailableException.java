/*
 * Signals an HTTP 503 answer with a fixed message.
 */
package com.zenretor.workflow.impl.exceptions;

/** HTTP 503 Service unavailable. */
public class ServiceUnavailableException extends HttpMappedException {

  private static final long serialVersionUID = 1L;

  public ServiceUnavailableException() {
    super(503, "Service unavailable");
  }
}
