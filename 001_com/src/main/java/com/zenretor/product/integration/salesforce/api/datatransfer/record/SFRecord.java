package com.zenretor.product.integration.salesforce.api.datatransfer.record;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

/**
 * One record of a query result. "Name" is kept apart; every other JSON property of the record,
 * including "attributes", is collected in the properties map under its Salesforce field name.
 */
public class SFRecord {

  @JsonProperty("Name")
  private String name;
  private HashMap<String,Object> properties = new HashMap<>();

  public String getName() {
    return name;
  }

  public HashMap<String,Object> getProperties() {
    return properties;
  }

  public void setProperties(HashMap<String,Object> properties) {
    this.properties = properties;
  }

  @JsonAnySetter
  public void addProperty(String key, Object value) {
    properties.put(key, value);
  }
}
