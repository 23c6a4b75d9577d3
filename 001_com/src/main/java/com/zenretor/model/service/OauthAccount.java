package com.zenretor.model.service;

import com.zenretor.model.Organization;
import com.zenretor.model.User;

/**
 * An account of a service the user authorized through OAuth. The tokens are stored with the
 * account but never sent to a client.
 */
public abstract class OauthAccount extends Account {

  protected String accessToken;
  protected String refreshToken;
  protected String email;
  /** true once the service rejected the tokens, until the user authorizes again */
  protected Boolean needsAuthorization;

  public String getAccessToken() {
    return accessToken;
  }

  public OauthAccount accessToken(String accessToken) {
    this.accessToken = accessToken;
    return this;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public OauthAccount refreshToken(String refreshToken) {
    this.refreshToken = refreshToken;
    return this;
  }

  public String getEmail() {
    return email;
  }

  public OauthAccount email(String email) {
    this.email = email;
    return this;
  }

  public Boolean getNeedsAuthorization() {
    return needsAuthorization;
  }

  public OauthAccount needsAuthorization(Boolean needsAuthorization) {
    this.needsAuthorization = needsAuthorization;
    return this;
  }

  /**
   * Removes the tokens for every actor, the owner included, so a rendered account must not be
   * saved afterwards.
   */
  @Override
  public void render(User actor, Organization organization) {
    super.render(actor, organization);
    this.accessToken = null;
    this.refreshToken = null;
  }
}
