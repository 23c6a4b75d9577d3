/*
 * Unchecked exception for migrations that cannot be set up, such as a class without its descriptor
 * or an unreadable classpath.
 */
package com.zenretor.db.migration;

public class MigrationInitializationException extends RuntimeException {
  
  private static final long serialVersionUID = 1L;
  
  public MigrationInitializationException(String message) {
    super(message);
  }
  
  public MigrationInitializationException(String message, Throwable cause) {
    super(message, cause);
  }
}
