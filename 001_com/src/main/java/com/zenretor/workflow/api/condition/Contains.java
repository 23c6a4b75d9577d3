package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;

/**
 * True when the left text contains the right text, with the case of letters counting.
 */
@TypeName("contains")
@BpmnElement("contains")
public class Contains extends Comparator {

  @Override
  protected String getName() {
    return "contains";
  }
}
