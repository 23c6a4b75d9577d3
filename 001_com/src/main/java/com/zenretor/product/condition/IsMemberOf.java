package com.zenretor.product.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.condition.Comparator;
import com.zenretor.workflow.api.json.TypeName;

/**
 * Comparator condition to test if a user value on the left of the condition is a member of the group given
 * on the right of the condition.
 * <pre>
 *  Condition c = new IsMemberOf()
 *      .left("${ user }")
 *      .right("${ group }");
 * </pre>
 */
@TypeName("isMemberOf")
@BpmnElement("isMemberOf")
public class IsMemberOf extends Comparator {
  
  /**
   * This name must stay "isMemberOf" to match the type name and BPMN element declared on the
   * class.
   */
  @Override
  protected String getName() {
    return "isMemberOf";
  }
}
