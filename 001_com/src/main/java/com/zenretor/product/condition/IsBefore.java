package com.zenretor.product.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.condition.Comparator;
import com.zenretor.workflow.api.json.TypeName;

/**
 * Comparator condition to test if the date on the left of the condition happens before the date on the
 * right of the condition.
 * <pre>
 * {@code condition =
      new IsBefore()
        .left("${ instance.someDataField }")
        .right("2017-03-25T22:30:00"));
 * }
 * </pre>
 */
@TypeName("isBefore")
@BpmnElement("isBefore")
public class IsBefore extends Comparator {
  
  /**
   * This name must stay "isBefore" to match the type name and BPMN element declared on the class.
   */
  @Override
  protected String getName() {
    return "isBefore";
  }
}
