package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;

/**
 * True when the left value is less than or equal to the right value.
 */
@TypeName("lessThanOrEqual")
@BpmnElement("lessThanOrEqual")
public class LessThanOrEqual extends Comparator {

  @Override
  protected String getName() {
    return "lessThanOrEqual";
  }
}
