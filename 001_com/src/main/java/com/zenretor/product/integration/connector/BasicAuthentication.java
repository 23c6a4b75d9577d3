package com.zenretor.product.integration.connector;

import com.zenretor.workflow.api.json.TypeName;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP basic authentication: sends username and password with every request.
 */
@TypeName("basic")
public class BasicAuthentication implements ConnectorAuthentication {

  protected String username;
  protected String password;

  /**
   * Adds nothing while no username is configured; a missing password counts as empty.
   */
  @Override
  public void apply(OperationRequest request) {
    if (username == null) {
      return;
    }
    String credentials = username + ":" + (password != null ? password : "");
    String encoded = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    request.header("Authorization", "Basic " + encoded);
  }
}
