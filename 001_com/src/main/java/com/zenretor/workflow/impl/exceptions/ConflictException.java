/*
 * Signals an HTTP 409 answer, plus a helper that throws it when a condition is false.
 */
package com.zenretor.workflow.impl.exceptions;

/** HTTP 409 Conflict. */
public class ConflictException extends HttpMappedException {

  private static final long serialVersionUID = 1L;

  public ConflictException(String message) {
    super(409, message);
  }

  public ConflictException(String message, Throwable cause) {
    super(409, message, cause);
  }

  /**
   * The message is formatted only when arguments are given, as in the other exceptions.
   */
  public static void checkTrue(boolean condition, String messageFormat, Object... args) {
    if (!condition) {
      throw new ConflictException(format(messageFormat, args));
    }
  }
}
