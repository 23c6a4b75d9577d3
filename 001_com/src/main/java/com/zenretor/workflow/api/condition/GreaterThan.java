package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;

/**
 * True when the left value is greater than the right value.
 */
@TypeName("greaterThan")
@BpmnElement("greaterThan")
public class GreaterThan extends Comparator {

  @Override
  protected String getName() {
    return "greaterThan";
  }
}
