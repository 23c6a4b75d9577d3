package com.zenretor.workflow.impl.configuration;

/**
 * An ingredient that is started once every ingredient of the brewery is brewed, e.g. to register
 * itself with other components.
 */
public interface Startable {

  void start(Brewery brewery);
}
