package com.zenretor.workflow.api;

/**
 * Gives access to the components of the engine and the product, looked up by class or by the
 * fully qualified name of a class.
 */
public interface Dependencies {

  /** Returns the component registered under the given class, one of its subclasses or implementations. */
  <T> T get(Class<T> type);

  /** Returns the component registered under the class with the given fully qualified name. */
  Object get(String className);
}
