package com.zenretor.product.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.condition.SingleBindingCondition;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Binding;

/**
 * A condition which asserts that the binding provided as the left operand is in the past with
 * respect to the time that the condition is evaluated (now).
 * 
 * Only binding which evaluate to org.joda.time.LocalDateTime type are supported.
 * 
 * Example:
 * <pre>
 *   new IsPast()
 *    .left(new Binding&lt;LocalDateTime&gt;().expression("${date}"))
 * </pre>
 */
@TypeName("isPast")
@BpmnElement("isPast")
public class IsPast extends SingleBindingCondition {

  /**
   * Renders as "(<left> is past)" and uses the binding's own string form.
   */
  @Override
  public String toString() {
    return "(" + toString(left) + " is past)";
  }

  /**
   * Overridden only to return IsPast, so calls can be chained on the concrete type.
   */
  @Override
  public IsPast left(Binding<?> left) {
    super.left(left);
    return this;
  }
}
