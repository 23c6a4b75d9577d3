package com.zenretor.product.integration.salesforce.api.exceptions;

/**
 * A failed exchange with Salesforce: an error status, or a token that could not be obtained.
 */
public class SalesforceResponseException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public SalesforceResponseException(String message) {
    super(message);
  }

  public SalesforceResponseException(String message, Throwable cause) {
    super(message, cause);
  }
}
