package com.zenretor.workflow.impl.workflow;

import com.zenretor.workflow.api.workflow.Transition;
import com.zenretor.workflow.impl.workflowinstance.ScopeInstanceImpl;

import java.util.function.Predicate;

/**
 * A parsed transition between two activities of the same scope, with its optional condition.
 */
public class TransitionImpl {

  public String id;
  public Transition transition;
  public ActivityImpl from;
  public ActivityImpl to;
  /** Null when the transition is always taken. */
  public Predicate<ScopeInstanceImpl> condition;

  /** True when the transition has no condition or its condition holds for the scope instance. */
  public boolean isTakenFrom(ScopeInstanceImpl scopeInstance) {
    return condition == null || condition.test(scopeInstance);
  }

  @Override
  public String toString() {
    return (from != null ? from.id : "?") + "->" + (to != null ? to.id : "?");
  }
}
