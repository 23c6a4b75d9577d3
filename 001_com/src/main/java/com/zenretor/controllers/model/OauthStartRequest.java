/*
 * Carries what is passed to start an OAuth flow: a path, a service key and an account id, each set
 * through a setter that returns this.
 */
package com.zenretor.controllers.model;

import org.bson.types.ObjectId;

public class OauthStartRequest {
  
  public String path;
  public String serviceKey;
  public ObjectId accountId;

  public OauthStartRequest path(String path) {
    this.path = path;
    return this;
  }

  public OauthStartRequest serviceKey(String serviceKey) {
    this.serviceKey = serviceKey;
    return this;
  }

  public OauthStartRequest accountId(ObjectId accountId) {
    this.accountId = accountId;
    return this;
  }
}
