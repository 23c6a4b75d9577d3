/*
 * Unchecked exception for a query the builder rejects, for example when SOQuery's builder finds
 * the text longer than 2000 characters. Its constructors pass message, cause and suppression
 * settings straight to RuntimeException.
 */
package com.zenretor.product.integration.salesforce.query.builder;

public class InvalidSOQueryException extends RuntimeException {

	private static final long serialVersionUID = -6606423580760730413L;

	public InvalidSOQueryException() {
		super();
	}

	public InvalidSOQueryException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public InvalidSOQueryException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidSOQueryException(String message) {
		super(message);
	}

	public InvalidSOQueryException(Throwable cause) {
		super(cause);
	}
}
