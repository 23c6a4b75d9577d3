/*
 * Tests that one binding has a value; the binding is stored through the inherited left field.
 */
package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Binding;

/**
 * True when the binding has a value.
 */
@TypeName("hasValue")
@BpmnElement("hasValue")
public class HasValue extends SingleBindingCondition {

  @Override
  public HasValue left(Binding<?> left) {
    super.left(left);
    return this;
  }

  @Override
  public String toString() {
    // For example, a binding with expression x prints "(${x} has value)".
    return "(" + toString(left) + " has value)";
  }
}
