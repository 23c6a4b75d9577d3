package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;

/**
 * True when the left text contains the right text, ignoring the case of letters.
 */
@TypeName("containsIgnoreCase")
@BpmnElement("containsIgnoreCase")
public class ContainsIgnoreCase extends Comparator {

  @Override
  protected String getName() {
    return "containsIgnoreCase";
  }
}
