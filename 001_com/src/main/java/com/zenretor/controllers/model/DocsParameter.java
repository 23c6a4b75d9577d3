/*
 * Documents one operation parameter: where it is passed, its name, description, data type, format,
 * required flag and numeric bounds. Each is set through a same-named setter that returns this.
 */
package com.zenretor.controllers.model;

public class DocsParameter {
  public String paramType;
  public String name;
  public String description;
  public String dataType;
  /**
   * Boxed types let required, minimum and maximum stay null when not set, which is distinct from
   * false or zero.
   */
  public Boolean required;
  public String format;
  public Number minimum;
  public Number maximum;

  public DocsParameter paramType(String paramType) {
    this.paramType = paramType;
    return this;
  }
  
  public DocsParameter name(String name) {
    this.name = name;
    return this;
  }
  
  public DocsParameter description(String description) {
    this.description = description;
    return this;
  }
  
  public DocsParameter dataType(String dataType) {
    this.dataType = dataType;
    return this;
  }

  public DocsParameter required(Boolean required) {
    this.required = required;
    return this;
  }
  
  public DocsParameter format(String format) {
    this.format = format;
    return this;
  }
  
  public DocsParameter minimum(Number minimum) {
    this.minimum = minimum;
    return this;
  }
  
  public DocsParameter maximum(Number maximum) {
    this.maximum = maximum;
    return this;
  }
}
