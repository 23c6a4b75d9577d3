package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.workflow.Binding;

/**
 * A condition that tests the value of a single binding, for example whether it has a value.
 */
public abstract class SingleBindingCondition extends Condition {

  protected Binding<?> left;

  public Binding<?> getLeft() {
    return left;
  }

  public void setLeft(Binding<?> left) {
    this.left = left;
  }

  public SingleBindingCondition left(Binding<?> left) {
    this.left = left;
    return this;
  }

  @Override
  public boolean isEmpty() {
    return left == null;
  }

  /**
   * The binding as text: "${expression}", else its template, else its value; "null" when there is
   * no binding.
   */
  protected String toString(Binding<?> binding) {
    return toText(binding);
  }
}
