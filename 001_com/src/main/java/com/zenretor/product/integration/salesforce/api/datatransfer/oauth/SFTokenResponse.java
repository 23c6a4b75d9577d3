package com.zenretor.product.integration.salesforce.api.datatransfer.oauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of the OAuth token endpoint. The getters carry the JSON names, so Jackson fills the
 * fields from access_token, refresh_token, instance_url and id. id is the URL of the identity
 * service for the authorized user.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SFTokenResponse {

  private String access_token;
  private String refresh_token;
  private String instance_url;
  private String id;

  public String getAccess_token() {
    return access_token;
  }

  /**
   * Null when the token was refreshed: Salesforce sends a refresh token only on authorization.
   */
  public String getRefresh_token() {
    return refresh_token;
  }

  public String getInstance_url() {
    return instance_url;
  }

  public String getId() {
    return id;
  }
}
