/*
 * Pairs an untyped id with the untyped object it identifies; both setters return this for
 * chaining.
 */
package com.zenretor.model.service;

public class Reference {

  public Object objectId;
  public Object object;

  public Reference setObjectId(Object objectId) {
    this.objectId = objectId;
    return this;
  }

  public Reference setObject(Object object) {
    this.object = object;
    return this;
  }
}
