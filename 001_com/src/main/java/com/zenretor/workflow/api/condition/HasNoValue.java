/*
 * Tests that one binding has no value; the binding is stored through the inherited left field.
 */
package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Binding;

/**
 * True when the binding has no value.
 */
@TypeName("hasNoValue")
@BpmnElement("hasNoValue")
public class HasNoValue extends SingleBindingCondition {

  @Override
  public HasNoValue left(Binding<?> left) {
    super.left(left);
    return this;
  }

  @Override
  public String toString() {
    // For example, a binding with expression x prints "(${x} has no value)".
    return "(" + toString(left) + " has no value)";
  }
}
