/*
 * Signals an HTTP 404 answer, with null and condition checks. The overloads without a message use
 * the fixed text "Not found".
 */
package com.zenretor.workflow.impl.exceptions;

/** HTTP 404 Not found. */
public class NotFoundException extends HttpMappedException {

  private static final long serialVersionUID = 1L;

  /**
   * The no-argument form gives the same "Not found" message as the checks without a message.
   */
  public NotFoundException() {
    this("Not found");
  }

  public NotFoundException(String message) {
    super(404, message);
  }

  public NotFoundException(String message, Throwable cause) {
    super(404, message, cause);
  }

  /**
   * Use this to turn a missing lookup result into a 404.
   */
  public static void checkNotNull(Object value) {
    if (value == null) {
      throw new NotFoundException("Not found");
    }
  }

  public static void checkNotNull(Object value, String messageFormat, Object... args) {
    if (value == null) {
      throw new NotFoundException(format(messageFormat, args));
    }
  }

  public static void checkTrue(boolean condition) {
    if (!condition) {
      throw new NotFoundException("Not found");
    }
  }

  public static void checkTrue(boolean condition, String messageFormat, Object... args) {
    if (!condition) {
      throw new NotFoundException(format(messageFormat, args));
    }
  }
}
