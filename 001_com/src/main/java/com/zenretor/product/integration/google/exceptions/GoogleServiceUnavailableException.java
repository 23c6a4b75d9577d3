/*
 * GoogleException subtype for an unavailable service, passing the message, cause and user text on.
 */
package com.zenretor.product.integration.google.exceptions;

public class GoogleServiceUnavailableException extends GoogleException {

  public GoogleServiceUnavailableException(String message, Throwable cause, String zenretorErrorMessage) {
	super(message, cause, zenretorErrorMessage);
  }

}
