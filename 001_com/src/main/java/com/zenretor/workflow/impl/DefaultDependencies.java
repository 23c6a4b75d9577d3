package com.zenretor.workflow.impl;

import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.impl.configuration.Brewery;

/**
 * Dependencies backed by a {@link Brewery}. The dependencies themselves are an ingredient, so
 * components find them with get(Dependencies.class).
 */
public class DefaultDependencies implements Dependencies {

  protected Brewery brewery;

  public DefaultDependencies() {
    brewery = new Brewery();
    brewery.ingredient(this);
  }

  public Brewery getBrewery() {
    return brewery;
  }

  @Override
  public <T> T get(Class<T> type) {
    return brewery.get(type);
  }

  @Override
  public Object get(String className) {
    return brewery.get(className);
  }
}
