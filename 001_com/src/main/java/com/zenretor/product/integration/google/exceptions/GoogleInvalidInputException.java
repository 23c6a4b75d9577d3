/*
 * GoogleException subtype for invalid input, passing the message, cause and user text to the
 * parent.
 */
package com.zenretor.product.integration.google.exceptions;

public class GoogleInvalidInputException extends GoogleException {

  public GoogleInvalidInputException(String message, Throwable cause, String zenretorErrorMessage) {
	super(message, cause, zenretorErrorMessage);
  }

}
