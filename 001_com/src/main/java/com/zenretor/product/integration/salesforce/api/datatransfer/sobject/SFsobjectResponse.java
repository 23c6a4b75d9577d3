package com.zenretor.product.integration.salesforce.api.datatransfer.sobject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer to creating a record: the id Salesforce gave it.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SFsobjectResponse {

  private String id;

  public String getId() {
    return id;
  }
}
