package com.zenretor.controllers.model;

/**
 * The display name of one object a connector refers to.
 */
public class ConnectorReferenceName {

  public String id;
  public String name;

  public ConnectorReferenceName id(String id) {
    this.id = id;
    return this;
  }

  public ConnectorReferenceName name(String name) {
    this.name = name;
    return this;
  }
}
