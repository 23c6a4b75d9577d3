package com.zenretor.product.integration.salesforce.api.datatransfer.sobject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Answer of the global describe: all object types of the organization.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SFsobjectList {

  private List<SFsobject> sobjects;

  public List<SFsobject> getSobjects() {
    return sobjects;
  }
}
