/*
 * GoogleException subtype for exceeded daily limits, passing the message, cause and user text on.
 */
package com.zenretor.product.integration.google.exceptions;

public class GoogleDailyLimitExceededException extends GoogleException {

  public GoogleDailyLimitExceededException(String message, Throwable cause, String zenretorErrorMessage) {
	super(message, cause, zenretorErrorMessage);
  }

}
