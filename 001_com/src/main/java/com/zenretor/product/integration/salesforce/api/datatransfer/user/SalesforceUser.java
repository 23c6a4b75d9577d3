package com.zenretor.product.integration.salesforce.api.datatransfer.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of the identity service for the authorized user.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SalesforceUser {

  private String email;
  private String organization_id;

  public String getEmail() {
    return email;
  }

  public String getOrganization_id() {
    return organization_id;
  }
}
