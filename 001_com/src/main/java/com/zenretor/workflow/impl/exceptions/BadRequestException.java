/*
 * Signals an HTTP 400 answer, with check helpers that throw it for a null value or a false
 * condition.
 */
package com.zenretor.workflow.impl.exceptions;

/** HTTP 400 Bad request. */
public class BadRequestException extends HttpMappedException {

  private static final long serialVersionUID = 1L;

  public BadRequestException(String message) {
    super(400, message);
  }

  public BadRequestException(String message, Throwable cause) {
    super(400, message, cause);
  }

  /**
   * The message is passed through String.format only when arguments are given, so a message
   * containing % needs no escaping when called without arguments.
   */
  public static void checkNotNull(Object value, String messageFormat, Object... args) {
    if (value == null) {
      throw new BadRequestException(format(messageFormat, args));
    }
  }

  public static void checkTrue(boolean condition, String messageFormat, Object... args) {
    if (!condition) {
      throw new BadRequestException(format(messageFormat, args));
    }
  }
}
