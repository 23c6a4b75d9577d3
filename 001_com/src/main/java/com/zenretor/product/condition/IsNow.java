package com.zenretor.product.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.condition.SingleBindingCondition;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Binding;

/**
 * A condition which asserts that the binding provided as the left operand represents a point
 * in time which is now. 
 * 
 * Only binding which evaluate to org.joda.time.LocalDateTime type are supported.
 * 
 * Example:
 * <pre>
 *   new IsNow()
 *    .left(new Binding&lt;LocalDateTime&gt;().expression("${date}"))
 * </pre>
 */
@TypeName("isNow")
@BpmnElement("isNow")
public class IsNow extends SingleBindingCondition {
  
  /**
   * Renders as "(<left> is now)" and uses the binding's own string form.
   */
  @Override
  public String toString() {
    return "(" + toString(left) + " is now)";
  }
  
  /**
   * Overridden only to return IsNow, so calls can be chained on the concrete type.
   */
  @Override
  public IsNow left(Binding<?> left) {
    super.left(left);
    return this;
  }
}
