/*
 * Signals an HTTP 403 answer, plus a helper that throws it when a condition is false, for denied
 * access checks.
 */
package com.zenretor.workflow.impl.exceptions;

/** HTTP 403 Forbidden. */
public class ForbiddenException extends HttpMappedException {

  private static final long serialVersionUID = 1L;

  public ForbiddenException(String message) {
    super(403, message);
  }

  public ForbiddenException(String message, Throwable cause) {
    super(403, message, cause);
  }

  public static void checkTrue(boolean condition, String messageFormat, Object... args) {
    if (!condition) {
      throw new ForbiddenException(format(messageFormat, args));
    }
  }
}
