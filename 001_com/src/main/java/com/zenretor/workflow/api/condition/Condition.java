package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.workflow.Binding;

/**
 * A condition on a transition or in a report filter, evaluated at runtime by its implementation
 * class.
 */
public abstract class Condition {

  /**
   * True when the condition holds nothing to test yet, for example a comparator without bindings
   * or an And without nested conditions. Empty conditions are skipped by the checkers.
   */
  public abstract boolean isEmpty();

  /**
   * A binding as text: its expression as "${expression}", else its template, else its value.
   */
  static String toText(Binding<?> binding) {
    if (binding == null) {
      return "null";
    }
    if (binding.getExpression() != null) {
      return "${" + binding.getExpression() + "}";
    }
    if (binding.getTemplate() != null) {
      return binding.getTemplate();
    }
    return String.valueOf(binding.getValue());
  }
}
