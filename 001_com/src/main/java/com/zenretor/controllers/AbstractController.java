/*
 * Base for REST controllers: brew stores the dependency registry and start registers the
 * controller with the HTTP router. brew must therefore run before start or any call to resolve.
 */
package com.zenretor.controllers;

import com.zenretor.rest.HttpRouter;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.configuration.Startable;

public class AbstractController implements Brewable, Startable {

  protected Dependencies dependencies;

  @Override
  public void brew(Brewery brewery) {
    this.dependencies = brewery.get(Dependencies.class);
  }
  
  protected <T> T resolve(Class<T> type) {
    // Looks the type up by its fully qualified class name with an unchecked cast.
    return (T) dependencies.get(type.getName());
  }
  
  @Override
  public void start(Brewery brewery) {
    resolve(HttpRouter.class).register(this);
  }

}
