/*
 * Unchecked exception that carries only a message, for connector failures.
 */
package com.zenretor.product.integration.connector;

public class ConnectorException extends RuntimeException {
  public ConnectorException(String message) {
    super(message);
  }
}
