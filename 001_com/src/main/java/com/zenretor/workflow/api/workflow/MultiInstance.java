package com.zenretor.workflow.api.workflow;

import java.util.List;

/**
 * Runs an activity once per value: each run gets one of the values in its own element variable.
 */
public class MultiInstance {

  protected Variable variable;
  protected List<Binding<Object>> values;

  public Variable getVariable() {
    return variable;
  }

  public List<Binding<Object>> getValues() {
    return values;
  }

  public void setValues(List<Binding<Object>> values) {
    this.values = values;
  }
}
