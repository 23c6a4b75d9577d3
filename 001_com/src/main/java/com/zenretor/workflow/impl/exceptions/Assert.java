package com.zenretor.workflow.impl.exceptions;

public class Assert {

  /** Throws a RuntimeException with the given message when the condition is false. */
  public static void ensureTrue(boolean condition, String message) {
    if (!condition) {
      throw new RuntimeException(message);
    }
  }
}
