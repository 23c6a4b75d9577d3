package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;

/**
 * True when the left value is less than the right value.
 */
@TypeName("lessThan")
@BpmnElement("lessThan")
public class LessThan extends Comparator {

  @Override
  protected String getName() {
    return "lessThan";
  }
}
