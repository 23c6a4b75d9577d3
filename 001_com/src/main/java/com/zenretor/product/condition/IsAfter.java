package com.zenretor.product.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.condition.Comparator;
import com.zenretor.workflow.api.json.TypeName;

/**
 * Comparator condition to test if the date on the left of the condition happens after the date on the
 * right of the condition.
 * Example:
 * <pre>
 * {@code condition =
      new IsAfter()
        .left("${ instance.someDataField }")
        .right("2017-03-25T22:30:00"));
 * }
 * </pre>
 */
@TypeName("isAfter")
@BpmnElement("isAfter")
public class IsAfter extends Comparator {
  
  /**
   * This name must stay "isAfter" to match the type name and BPMN element declared on the class.
   */
  @Override
  protected String getName() {
    return "isAfter";
  }
}
