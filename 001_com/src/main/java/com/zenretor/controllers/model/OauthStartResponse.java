/*
 * Holds the authorization URL, set by a setter named oauthStartRedirectUrl that returns this.
 */
package com.zenretor.controllers.model;

public class OauthStartResponse {
  
  public String authorizationUrl;

  public OauthStartResponse oauthStartRedirectUrl(String authorizationUrl) {
    this.authorizationUrl = authorizationUrl;
    return this;
  }
}
