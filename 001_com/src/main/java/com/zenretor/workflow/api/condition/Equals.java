package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;

/**
 * True when the left value equals the right value.
 */
@TypeName("equals")
@BpmnElement("equals")
public class Equals extends Comparator {

  @Override
  protected String getName() {
    return "equals";
  }
}
