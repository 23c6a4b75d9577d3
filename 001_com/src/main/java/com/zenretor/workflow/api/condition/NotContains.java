package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;

/**
 * True when the left text does not contain the right text. It is a Contains with the outcome
 * negated, so code that reads the bindings of a Contains also reads these.
 */
@TypeName("notContains")
@BpmnElement("notContains")
public class NotContains extends Contains {

  @Override
  protected String getName() {
    return "notContains";
  }
}
