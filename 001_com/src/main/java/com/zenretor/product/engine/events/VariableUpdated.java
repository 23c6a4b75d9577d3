/*
 * Event carrying an updated VariableInstance alongside the shared context. It has only a plain
 * getter and setter, and no factory method builds it.
 */
package com.zenretor.product.engine.events;

import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflowinstance.VariableInstance;

@TypeName("variableUpdated")
public class VariableUpdated extends ExecutionEvent {

  protected VariableInstance variableInstance;

  public VariableInstance getVariableInstance() {
    return variableInstance;
  }

  public void setVariableInstance(VariableInstance variableInstance) {
    this.variableInstance = variableInstance;
  }
}
