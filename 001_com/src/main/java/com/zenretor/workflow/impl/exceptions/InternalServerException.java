/*
 * Signals an HTTP 500 answer, with helpers that throw it on a true condition, a false condition or
 * a null value.
 */
package com.zenretor.workflow.impl.exceptions;

/** HTTP 500 Internal server error. */
public class InternalServerException extends HttpMappedException {

  private static final long serialVersionUID = 1L;

  public InternalServerException(String message) {
    super(500, message);
  }

  public InternalServerException(String message, Throwable cause) {
    super(500, message, cause);
  }

  /**
   * Inverted check: throws when the condition holds, e.g. checkFalse(list.isEmpty(), ...) fails on
   * an empty list.
   */
  public static void checkFalse(boolean condition, String messageFormat, Object... args) {
    if (condition) {
      throw new InternalServerException(format(messageFormat, args));
    }
  }

  /**
   * Throws when a value that the server itself should have is null.
   */
  public static void checkNotNull(Object value, String messageFormat, Object... args) {
    if (value == null) {
      throw new InternalServerException(format(messageFormat, args));
    }
  }

  public static void checkTrue(boolean condition, String messageFormat, Object... args) {
    if (!condition) {
      throw new InternalServerException(format(messageFormat, args));
    }
  }
}
