package com.zenretor.workflow.api.workflow;

import java.util.List;

/**
 * The value given to one input of an activity: a single binding, a list of bindings, or both.
 */
public class InputParameter {

  protected Binding<?> binding;
  protected List<Binding<?>> bindings;

  public Binding<?> getBinding() {
    return binding;
  }

  public void setBinding(Binding<?> binding) {
    this.binding = binding;
  }

  public List<Binding<?>> getBindings() {
    return bindings;
  }

  public void setBindings(List<Binding<?>> bindings) {
    this.bindings = bindings;
  }
}
