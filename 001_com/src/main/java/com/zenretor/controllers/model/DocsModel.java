/*
 * Documents one model by id, description and required flag. Its properties are named and kept in
 * insertion order by a LinkedHashMap.
 */
package com.zenretor.controllers.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocsModel {
  public String id;
  public String description;
  public Boolean required;

  public DocsModel id(String id) {
    this.id = id;
    return this;
  }

  public DocsModel description(String description) {
    this.description = description;
    return this;
  }

  public DocsModel required(Boolean required) {
    this.required = required;
    return this;
  }

  public Map<String, DocsProperty> properties = new LinkedHashMap<>();
}
