/*
 * Signals an HTTP 204 answer, plus a helper that throws it for a null value.
 */
package com.zenretor.workflow.impl.exceptions;

/** HTTP 204 No content. */
public class NoContentException extends HttpMappedException {

  private static final long serialVersionUID = 1L;

  public NoContentException(String message) {
    super(204, message);
  }

  /**
   * Throws when a value is null, e.g. when there is nothing to return.
   */
  public static void checkNotNull(Object value, String messageFormat, Object... args) {
    if (value == null) {
      throw new NoContentException(format(messageFormat, args));
    }
  }
}
