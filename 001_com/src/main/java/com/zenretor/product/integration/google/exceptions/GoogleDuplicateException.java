/*
 * GoogleException subtype for duplicates; it takes an Exception cause, not any Throwable.
 */
package com.zenretor.product.integration.google.exceptions;

public class GoogleDuplicateException extends GoogleException {

  public GoogleDuplicateException(String message, Exception exception, String zenretorErrorMessage) {
	super(message, exception, zenretorErrorMessage);
  }
}
