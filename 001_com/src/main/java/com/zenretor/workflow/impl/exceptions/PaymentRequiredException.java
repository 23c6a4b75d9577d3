/*
 * Signals an HTTP 402 answer with the given message.
 */
package com.zenretor.workflow.impl.exceptions;

/** HTTP 402 Payment required. */
public class PaymentRequiredException extends HttpMappedException {

  private static final long serialVersionUID = 1L;

  public PaymentRequiredException(String message) {
    super(402, message);
  }
}
