/*
 * GoogleException subtype for unexpected errors, passing the message, cause and user text on.
 */
package com.zenretor.product.integration.google.exceptions;

public class GoogleUnexpectedException extends GoogleException {

  public GoogleUnexpectedException(String message, Throwable cause, String zenretorErrorMessage) {
	super(message, cause, zenretorErrorMessage);
  }

}
