/*
 * GoogleException subtype for authorization failures, keeping the API message, cause and
 * user-facing text.
 */
package com.zenretor.product.integration.google.exceptions;

public class GoogleAuthorizationException extends GoogleException {

  public GoogleAuthorizationException(String message, Throwable cause, String zenretorErrorMessage) {
    super(message, cause, zenretorErrorMessage);
  }

}
