package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;

/**
 * True when the left text does not contain the right text, ignoring the case of letters.
 */
@TypeName("notContainsIgnoreCase")
@BpmnElement("notContainsIgnoreCase")
public class NotContainsIgnoreCase extends Comparator {

  @Override
  protected String getName() {
    return "notContainsIgnoreCase";
  }
}
