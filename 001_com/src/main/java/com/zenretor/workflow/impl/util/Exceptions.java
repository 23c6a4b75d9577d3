package com.zenretor.workflow.impl.util;

public class Exceptions {

  /** Throws a NullPointerException with the given message when the value is null. */
  public static void checkNotNull(Object value, String message) {
    if (value == null) {
      throw new NullPointerException(message);
    }
  }

  /** Throws an IllegalArgumentException when the argument with the given name is null. */
  public static void checkNotNullArgument(Object argument, String argumentName) {
    if (argument == null) {
      throw new IllegalArgumentException(argumentName + " is null");
    }
  }
}
