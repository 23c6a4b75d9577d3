/*
 * Title and description block for DocsApidocs, set through setters that return this for chaining.
 */
package com.zenretor.controllers.model;

public class DocsInfo {
  public String title;
  public String description;
  public DocsInfo title(String title) {
    this.title = title;
    return this;
  }
  public DocsInfo description(String description) {
    this.description = description;
    return this;
  }
}
