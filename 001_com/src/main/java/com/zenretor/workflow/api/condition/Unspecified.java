package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.workflow.Binding;

import java.util.List;

/**
 * A condition whose kind is not chosen yet. It keeps whatever parts were given (bindings, a nested
 * condition or a list of them) so they survive until the kind is known.
 */
public class Unspecified extends Condition {

  protected Binding<?> left;
  protected Binding<?> right;
  protected Condition condition;
  protected List<Condition> conditions;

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

  public Condition getCondition() {
    return condition;
  }

  public List<Condition> getConditions() {
    return conditions;
  }

  @Override
  public boolean isEmpty() {
    return left == null
      && right == null
      && condition == null
      && (conditions == null || conditions.isEmpty());
  }
}
