package com.zenretor.workflow.impl.conditions;

import com.zenretor.workflow.api.condition.Comparator;
import com.zenretor.workflow.api.condition.Condition;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.workflow.BindingImpl;
import com.zenretor.workflow.impl.workflowinstance.ScopeInstanceImpl;

/**
 * Runtime side of a {@link Comparator}: compares the typed values of the left and the right
 * binding. The condition service creates one instance per parsed comparator.
 */
public abstract class ComparatorImpl {

  public BindingImpl<?> left;
  public BindingImpl<?> right;

  /** Parses the bindings; subclasses take what else they need from the parser after calling this. */
  @SuppressWarnings("unchecked")
  public void parse(Comparator comparator, ConditionService conditionService, WorkflowParser parser) {
    left = parser.parseBinding((Binding<Object>) comparator.getLeft(), "left");
    right = parser.parseBinding((Binding<Object>) comparator.getRight(), "right");
  }

  /** True when the comparison holds for the values of the bindings in the scope instance. */
  public boolean eval(ScopeInstanceImpl scopeInstance) {
    return compare(scopeInstance.getTypedValue(left), scopeInstance.getTypedValue(right), scopeInstance);
  }

  /** The typed values are null when a binding has no value. */
  public abstract boolean compare(TypedValueImpl leftValue, TypedValueImpl rightValue, ScopeInstanceImpl scopeInstance);

  /** The API comparator class this implementation evaluates. */
  public abstract Class<? extends Condition> getApiType();

  /** Shows the comparison in texts about the condition, e.g. "==" or "<is-after>". */
  public abstract String getComparatorSymbol();

  @Override
  public String toString() {
    return "(" + left + " " + getComparatorSymbol() + " " + right + ")";
  }
}
