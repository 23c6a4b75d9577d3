package com.zenretor.workflow.impl.conditions;

import com.zenretor.workflow.api.condition.Condition;
import com.zenretor.workflow.api.condition.SingleBindingCondition;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.workflow.BindingImpl;
import com.zenretor.workflow.impl.workflowinstance.ScopeInstanceImpl;

/**
 * Runtime side of a {@link SingleBindingCondition}: tests the value of one binding. The condition
 * service creates one instance per parsed condition.
 */
public abstract class SingleBindingConditionImpl<T extends SingleBindingCondition> {

  public BindingImpl<?> left;

  /** Parses the binding; subclasses take what else they need from the parser after calling this. */
  @SuppressWarnings("unchecked")
  public void parse(T condition, ConditionService conditionService, WorkflowParser parser) {
    left = parser.parseBinding((Binding<Object>) condition.getLeft(), "left");
  }

  /** Tests the value of the binding in the scope instance. */
  public boolean eval(ScopeInstanceImpl scopeInstance) {
    return eval(scopeInstance.getValue(left));
  }

  /** The value is null when the binding has no value. */
  protected abstract boolean eval(Object value);

  /** The API condition class this implementation evaluates. */
  public abstract Class<? extends Condition> getApiType();

  @Override
  public String toString() {
    return "(" + left + " " + getApiType().getSimpleName() + ")";
  }
}
