/*
 * Tests that one binding's value is true; the binding is stored through the inherited left field.
 */
package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Binding;

/**
 * True when the binding's value is true.
 */
@TypeName("isTrue")
@BpmnElement("isTrue")
public class IsTrue extends SingleBindingCondition {

  @Override
  public IsTrue left(Binding<?> left) {
    super.left(left);
    return this;
  }

  @Override
  public String toString() {
    // For example, a binding with expression x prints "(${x} is true)".
    return "(" + toString(left) + " is true)";
  }
}
