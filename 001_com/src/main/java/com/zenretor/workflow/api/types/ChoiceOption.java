package com.zenretor.workflow.api.types;

/**
 * One option of a {@link ChoiceType}: the id is the value, the name is shown.
 */
public class ChoiceOption {

  protected String id;
  protected String name;

  public String getId() {
    return id;
  }

  public ChoiceOption id(String id) {
    this.id = id;
    return this;
  }

  public String getName() {
    return name;
  }

  public ChoiceOption name(String name) {
    this.name = name;
    return this;
  }
}
