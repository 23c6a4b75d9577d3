package com.zenretor.product.integration.google.exceptions;

/**
 * Checked base for the Google exceptions; keeps a user-facing message apart from the technical
 * one.
 */
public abstract class GoogleException extends Exception {
	  protected String zenretorErrorMessage;

	  public GoogleException(String message, Throwable cause, String zenretorErrorMessage) {
	    // No separator precedes "Event message", so message "x" and user text "y" give "API
	    // Message: xEvent message: y".
	    super("API Message: " + message + "Event message: " + zenretorErrorMessage, cause);
	    this.zenretorErrorMessage = zenretorErrorMessage;
	  }
	  
	  /**
	   * Helper method to get the message that can be shown to the user.
	   * @return -String 
	   * 			- error message that can be understood by a user 
	   * 			- null, if no error message was given 
	   */
	  public String getErrorMessage() {
		  return zenretorErrorMessage;
	  }
}
