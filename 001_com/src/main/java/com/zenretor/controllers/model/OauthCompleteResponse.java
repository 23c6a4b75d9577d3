/*
 * Reports the path and account that result from a completed OAuth flow; both setters return this
 * for chaining.
 */
package com.zenretor.controllers.model;

import com.zenretor.model.service.Account;

public class OauthCompleteResponse {

  public String path;
  public Account account;

  public OauthCompleteResponse path(String path) {
    this.path = path;
    return this;
  }

  public OauthCompleteResponse account(Account account) {
    this.account = account;
    return this;
  }

}
