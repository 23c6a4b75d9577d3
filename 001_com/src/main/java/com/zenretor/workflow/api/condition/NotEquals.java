package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;

/**
 * True when the left value differs from the right value.
 */
@TypeName("notEquals")
@BpmnElement("notEquals")
public class NotEquals extends Comparator {

  @Override
  protected String getName() {
    return "notEquals";
  }
}
