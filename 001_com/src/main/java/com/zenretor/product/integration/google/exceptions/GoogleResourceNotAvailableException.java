/*
 * GoogleException subtype for unavailable resources. Its cause must be a
 * GoogleJsonResponseException, so only JSON error responses from the Google client can be wrapped.
 */
package com.zenretor.product.integration.google.exceptions;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;

public class GoogleResourceNotAvailableException extends GoogleException {

  public GoogleResourceNotAvailableException(String message, GoogleJsonResponseException exception,  String zenretorErrorMessage) {
    super(message, exception, zenretorErrorMessage);
  }

}
