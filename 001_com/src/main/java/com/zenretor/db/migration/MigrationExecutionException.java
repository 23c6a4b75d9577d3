/*
 * Checked exception for a migration failure, built from either a message or an underlying cause.
 */
package com.zenretor.db.migration;

public class MigrationExecutionException extends Exception {

  private static final long serialVersionUID = 1L;

  public MigrationExecutionException(String message) {
    super(message);
  }

  public MigrationExecutionException(Throwable cause) {
    super(cause);
  }
}
