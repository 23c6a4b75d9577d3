/*
 * Carries login fields (email address, password, token, hostname, path and organization key). Each
 * is set directly or through a setter that returns this, so a request can be built in one chained
 * expression.
 */
package com.zenretor.controllers.model;

public class LoginRequest {
  
  public String emailAddress;
  public String password;
  public String token;
  public String hostname;
  public String path;
  public String organizationKey;

  /**
   * The parameter is named mailAddress but fills emailAddress.
   */
  public LoginRequest emailAddress(String mailAddress) {
    this.emailAddress = mailAddress;
    return this;
  }

  public LoginRequest password(String password) {
    this.password = password;
    return this;
  }

  public LoginRequest token(String token) {
    this.token = token;
    return this;
  }

  public LoginRequest hostname(String hostname) {
    this.hostname = hostname;
    return this;
  }

  public LoginRequest path(String path) {
    this.path = path;
    return this;
  }

  public LoginRequest organizationKey(String organizationKey) {
    this.organizationKey = organizationKey;
    return this;
  }
}
