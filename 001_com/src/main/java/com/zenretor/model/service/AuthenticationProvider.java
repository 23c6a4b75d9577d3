/*
 * Contract for an external sign-in provider: it builds the authentication URL, then turns the
 * OAuth response into an email address.
 */
package com.zenretor.model.service;

import java.io.IOException;

public interface AuthenticationProvider {

  String getTypeKey();

  String getAuthenticateUrl(String hostname, String state, String nonce);

  /**
   * May fail with IOException.
   */
  String retrieveEmailFromOAuthResponse(String state, String code, String nonce) throws IOException;

  boolean isProperlyConfigured();
}
