/*
 * GoogleException subtype for service errors; unlike most siblings, it takes an Exception cause.
 */
package com.zenretor.product.integration.google.exceptions;

public class GoogleServiceException extends GoogleException {

  public GoogleServiceException(String message, Exception exception, String zenretorErrorMessage) {
	super(message, exception, zenretorErrorMessage);
  }
  
}
