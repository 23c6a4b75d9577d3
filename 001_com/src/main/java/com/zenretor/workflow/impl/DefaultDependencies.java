package com.zenretor.workflow.impl;

import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.impl.conditions.ConditionService;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.data.DataTypeService;

/**
 * Dependencies backed by a {@link Brewery}. The dependencies themselves are an ingredient, so
 * components find them with get(Dependencies.class), and so are the engine's data type and
 * condition services, which the parser and the data types look up.
 */
public class DefaultDependencies implements Dependencies {

  protected Brewery brewery;

  public DefaultDependencies() {
    brewery = new Brewery();
    brewery.ingredient(this);
    brewery.ingredient(new DataTypeService(this));
    brewery.ingredient(new ConditionService());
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
