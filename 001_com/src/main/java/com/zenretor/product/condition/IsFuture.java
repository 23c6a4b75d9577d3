package com.zenretor.product.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.condition.SingleBindingCondition;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Binding;

/**
 * A condition which asserts that the binding provided as the left operand is in the future with
 * respect to the time that the condition is evaluated (now). 
 * 
 * Only binding which evaluate to org.joda.time.LocalDateTime type are supported.
 * 
 * Example:
 * <pre>
 *   new IsFuture()
 *    .left(new Binding&lt;LocalDateTime&gt;().expression("${date}"))
 * </pre>
 */
@TypeName("isFuture")
@BpmnElement("isFuture")
public class IsFuture extends SingleBindingCondition {
  
  /**
   * Renders as "(<left> is future)" and uses the binding's own string form.
   */
  @Override
  public String toString() {
    return "(" + toString(left) + " is future)";
  }
  
  /**
   * Overridden only to return IsFuture, so calls can be chained on the concrete type.
   */
  @Override
  public IsFuture left(Binding<?> left) {
    super.left(left);
    return this;
  }
}
