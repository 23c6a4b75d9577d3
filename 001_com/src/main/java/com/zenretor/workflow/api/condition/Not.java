/*
 * Negates one nested condition and prints it as "(not ...)".
 */
package com.zenretor.workflow.api.condition;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;

/**
 * True when the nested condition is false.
 */
@TypeName("not")
@BpmnElement("not")
public class Not extends Condition {

  protected Condition condition;

  public Condition getCondition() {
    return condition;
  }

  @Override
  public boolean isEmpty() {
    // Only a missing nested condition makes this empty; a nested condition that is itself empty
    // does not.
    return condition == null;
  }

  @Override
  public String toString() {
    // With no nested condition this prints "(not null)".
    return "(not " + condition + ")";
  }
}
