/*
 * Signals an HTTP 401 answer, with a default message and helpers for a true condition or a null
 * value.
 */
package com.zenretor.workflow.impl.exceptions;

/** HTTP 401 Unauthorized. */
public class UnauthorizedException extends HttpMappedException {

  private static final long serialVersionUID = 1L;

  public UnauthorizedException() {
    super(401, "Unauthorized");
  }

  public UnauthorizedException(String message) {
    super(401, message);
  }

  /**
   * Throws when the condition is true, e.g. checkFalse(expired, "Session expired").
   */
  public static void checkFalse(boolean condition, String messageFormat, Object... args) {
    if (condition) {
      throw new UnauthorizedException(format(messageFormat, args));
    }
  }

  /**
   * Throws for a null value, e.g. when no user was found for the request.
   */
  public static void checkNotNull(Object value) {
    if (value == null) {
      throw new UnauthorizedException("Unauthorized");
    }
  }
}
