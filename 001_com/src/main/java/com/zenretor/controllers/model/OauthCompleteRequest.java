/*
 * Carries the state and code values used to complete an OAuth authorization, each settable by a
 * chaining setter.
 */
package com.zenretor.controllers.model;

public class OauthCompleteRequest {

  public String state;
  public String code;

  public OauthCompleteRequest state(String state) {
    this.state = state;
    return this;
  }

  public OauthCompleteRequest code(String code) {
    this.code = code;
    return this;
  }
}
