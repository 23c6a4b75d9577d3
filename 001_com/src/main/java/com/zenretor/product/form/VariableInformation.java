package com.zenretor.product.form;

/**
 * The name and description under which a variable, or a field of it, is shown.
 */
public class VariableInformation {

  protected String name;
  protected String description;

  public VariableInformation(String name, String description) {
    this.name = name;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public VariableInformation name(String name) {
    this.name = name;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public VariableInformation description(String description) {
    this.description = description;
    return this;
  }
}
