package com.zenretor.product.integration.salesforce.api.datatransfer.sobject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One field of an object describe result.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SFField {

  private String name;
  private String label;
  private String type;
  @JsonProperty
  private boolean nillable;
  @JsonProperty
  private boolean createable;
  @JsonProperty
  private boolean defaultedOnCreate;

  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }

  /**
   * The Salesforce field type, for example "string", "boolean" or "reference".
   */
  public String getType() {
    return type;
  }

  /**
   * A field must be given on create when it cannot be empty, can be written and gets no default
   * value from Salesforce.
   */
  public boolean isRequired() {
    return !nillable && createable && !defaultedOnCreate;
  }
}
