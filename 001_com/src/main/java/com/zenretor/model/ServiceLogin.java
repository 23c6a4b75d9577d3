/*
 * Mutable record of five string values for a service login, built by chaining setters that each
 * assign one public field and return this; fields never set stay null.
 */
package com.zenretor.model;

public class ServiceLogin {

  public String stateReference;
  public String authenticationUrl;
  public String token;
  public String redirectTo;
  public String hostname;
  
  public ServiceLogin stateReference(String ref) {
    this.stateReference = ref;
    return this;
  }
  
  public ServiceLogin authenticationUrl(String url) {
    this.authenticationUrl = url;
    return this;
  }
  
  public ServiceLogin token(String token) {
    this.token = token;
    return this;
  }
  
  public ServiceLogin redirectTo(String url) {
    this.redirectTo = url;
    return this;
  }
  
  public ServiceLogin hostname(String hostname) {
    this.hostname = hostname;
    return this;
  }
}
