/*
 * Holds Box OAuth credentials: the inherited access token, refresh token and e-mail, plus the
 * access-token expiry, under type name "box". Its fluent setters return BoxAccount, so chains in
 * BoxService keep the subtype. BoxService's connection listener rewrites the tokens on this object
 * when Box refreshes them.
 */
package com.zenretor.product.integration.box;

import com.zenretor.model.service.OauthAccount;
import com.zenretor.workflow.api.json.TypeName;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.joda.time.LocalDateTime;

/**
 * OAuth account for the Box service.
 */
@TypeName("box")
public class BoxAccount extends OauthAccount {

  /** When the access token needs to be refreshed. */
  protected LocalDateTime accessTokenExpiration;

  /**
   * Used by BoxService together with the fluent setters.
   */
  public BoxAccount() {
  }

  public BoxAccount(String accessToken, String refreshToken, LocalDateTime accessTokenExpiration) {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.accessTokenExpiration = accessTokenExpiration;
  }

  public LocalDateTime getAccessTokenExpiration() {
    return accessTokenExpiration;
  }

  public void setAccessTokenExpiration(LocalDateTime accessTokenExpiration) {
    this.accessTokenExpiration = accessTokenExpiration;
  }

  /**
   * Fluent form of the setter; BoxService sets it to one hour ahead when tokens are obtained.
   */
  public BoxAccount accessTokenExpiration(LocalDateTime accessTokenExpiration) {
    this.accessTokenExpiration = accessTokenExpiration;
    return this;
  }

  // fluent builder overrides

  @Override
  public BoxAccount accessToken(String accessToken) {
    this.accessToken = accessToken;
    return this;
  }

  @Override
  public BoxAccount refreshToken(String refreshToken) {
    this.refreshToken = refreshToken;
    return this;
  }

  @Override
  public BoxAccount email(String email) {
    this.email = email;
    return this;
  }

  @Override
  public String toString() {
    // Lists every field by reflection in short-prefix style.
    return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
  }
}
