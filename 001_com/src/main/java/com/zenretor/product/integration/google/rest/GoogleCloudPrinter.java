package com.zenretor.product.integration.google.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A printer as Google Cloud Print lists it. Unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class GoogleCloudPrinter {

  private String id;
  private String displayName;

  public String getId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }
}
