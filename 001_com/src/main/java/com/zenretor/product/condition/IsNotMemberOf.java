package com.zenretor.product.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.condition.Comparator;
import com.zenretor.workflow.api.json.TypeName;

/**
 * Comparator condition to test if a user value on the left of the condition is NOT a member of the group given
 * on the right of the condition.
 * <pre>
 *  Condition c = new IsNotMemberOf()
 *      .left("${ user }")
 *      .right("${ group }");
 * </pre>
 */
@TypeName("isNotMemberOf")
@BpmnElement("isNotMemberOf")
public class IsNotMemberOf extends Comparator {
  
  /**
   * This name must stay "isNotMemberOf" to match the type name and BPMN element declared on the
   * class.
   */
  @Override
  protected String getName() {
    return "isNotMemberOf";
  }
}
