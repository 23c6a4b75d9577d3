/*
 * Documents one model property by type, description, format and an items map of string keys to
 * string values. Each is set through a same-named setter that returns this.
 */
package com.zenretor.controllers.model;

import java.util.Map;

public class DocsProperty {
  public String type;
  public String description;
  public String format;
  public Map<String, String> items;

  public DocsProperty type(String type) {
    this.type = type;
    return this;
  }
  
  public DocsProperty description(String description) {
    this.description = description;
    return this;
  }
  
  public DocsProperty format(String format) {
    this.format = format;
    return this;
  }

  public DocsProperty items(Map<String, String> items) {
    this.items = items;
    return this;
  }

}
