/*
 * Tests that one binding's value is false; the binding is stored through the inherited left field.
 */
package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Binding;

/**
 * True when the binding's value is false.
 */
@TypeName("isFalse")
@BpmnElement("isFalse")
public class IsFalse extends SingleBindingCondition {

  @Override
  public IsFalse left(Binding<?> left) {
    super.left(left);
    return this;
  }

  @Override
  public String toString() {
    // For example, a binding with expression x prints "(${x} is false)".
    return "(" + toString(left) + " is false)";
  }
}
