package com.zenretor.product.integration.google.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The job Google Cloud Print answers a submit with. Unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class GooglePrintJob {

  private String id;
  private String title;

  public String getId() {
    return id;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
