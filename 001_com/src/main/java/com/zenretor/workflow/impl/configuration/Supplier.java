package com.zenretor.workflow.impl.configuration;

/**
 * Creates a component when it is first looked up in the brewery.
 */
public interface Supplier {

  Object supply(Brewery brewery);

  /** True if the supplied object is kept and returned for every later lookup. */
  boolean isSingleton();
}
