/*
 * Carries the fields of an OAuth token response: the access, refresh and id tokens, the token
 * type, the lifetime and the scope. Each field has a chained setter that returns the same
 * instance.
 */
package com.zenretor.model;

public class OAuthTokenResponse {
  
  public String accessToken;
  public String tokenType;
  public String refreshToken;
  public String idToken;
  /**
   * Boxed, so a response without a lifetime keeps null rather than zero.
   */
  public Long expiresIn;
  public String scope;
  
  public OAuthTokenResponse accessToken(String accessToken) {
    this.accessToken = accessToken;
    return this;
  }
  public OAuthTokenResponse tokenType(String tokenType) {
    this.tokenType = tokenType;
    return this;
  }
  public OAuthTokenResponse refreshToken(String refreshToken) {
    this.refreshToken = refreshToken;
    return this;
  }
  public OAuthTokenResponse idToken(String idToken) {
    this.idToken = idToken;
    return this;
  }
  public OAuthTokenResponse expiresIn(Long expiresIn) {
    this.expiresIn = expiresIn;
    return this;
  }
  public OAuthTokenResponse scope(String scope) {
    this.scope = scope;
    return this;
  }
}
