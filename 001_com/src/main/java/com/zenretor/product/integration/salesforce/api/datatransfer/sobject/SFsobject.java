package com.zenretor.product.integration.salesforce.api.datatransfer.sobject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * An object type, as listed by the global describe or described with its fields. fields is null
 * in the list of all object types.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SFsobject {

  private String name;
  private String label;
  private boolean createable;
  private boolean updateable;
  private boolean deletable;
  private List<SFField> fields;

  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }

  public boolean isCreateable() {
    return createable;
  }

  public boolean isUpdateable() {
    return updateable;
  }

  public boolean isDeletable() {
    return deletable;
  }

  public List<SFField> getFields() {
    return fields;
  }
}
