package com.zenretor.workflow.impl.configuration;

/**
 * An ingredient that takes its dependencies from the brewery before it is used.
 */
public interface Brewable {

  void brew(Brewery brewery);
}
