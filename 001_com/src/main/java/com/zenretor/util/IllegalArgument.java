package com.zenretor.util;

/**
 * Checks of method arguments; a failed check is a programming error, not a bad request.
 */
public class IllegalArgument {

  /** throws an IllegalArgumentException with the message (or the name of the argument) when the value is null */
  public static void checkNotNull(Object value, String message) {
    if (value==null) {
      throw new IllegalArgumentException(message);
    }
  }
}
