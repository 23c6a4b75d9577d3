package com.zenretor.model;

public class HandoverLogin {

  public String reference;
  /**
   * Holds the encrypted token passed to token().
   */
  public String token;
  /** if redirectTo is defined, then it's used as the base url in the redirect response together
   * with the given reference to redirect the client to the item specified by the given reference. */
  public String redirectTo;
  /** shall not be null and not empty because, otherwise the client can't get logged in. */
  public String organizationKey;

  public HandoverLogin reference(String reference) {
    this.reference = reference;
    return this;
  }
  public HandoverLogin token(String encryptedToken) {
    this.token = encryptedToken;
    return this;
  }
  public HandoverLogin redirectTo(String redirectTo) {
    this.redirectTo = redirectTo;
    return this;
  }
  public HandoverLogin organizationKey(String organizationKey) {
    this.organizationKey = organizationKey;
    return this;
  }
}
