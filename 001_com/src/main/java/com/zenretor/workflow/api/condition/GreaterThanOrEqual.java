package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;

/**
 * True when the left value is greater than or equal to the right value.
 */
@TypeName("greaterThanOrEqual")
@BpmnElement("greaterThanOrEqual")
public class GreaterThanOrEqual extends Comparator {

  @Override
  protected String getName() {
    return "greaterThanOrEqual";
  }
}
