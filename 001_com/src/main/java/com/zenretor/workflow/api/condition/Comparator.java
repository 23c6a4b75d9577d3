package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.workflow.Binding;

/**
 * A condition that compares the value of its left binding with the value of its right binding.
 */
public abstract class Comparator extends Condition {

  protected Binding<?> left;
  protected Binding<?> right;

  /**
   * The name of the comparison; it matches the type name and the BPMN element of the class.
   */
  protected abstract String getName();

  public Binding<?> getLeft() {
    return left;
  }

  public void setLeft(Binding<?> left) {
    this.left = left;
  }

  public Binding<?> getRight() {
    return right;
  }

  public void setRight(Binding<?> right) {
    this.right = right;
  }

  @Override
  public boolean isEmpty() {
    return left == null && right == null;
  }

  @Override
  public String toString() {
    return "(" + toText(left) + " " + getName() + " " + toText(right) + ")";
  }
}
