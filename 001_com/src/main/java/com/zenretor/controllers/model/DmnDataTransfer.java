/*
 * Pairs a workflow Variable with a Binding under a string key. The set-prefixed setters return
 * this, so all three can be set in one chain.
 */
package com.zenretor.controllers.model;

import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.api.workflow.Variable;

public class DmnDataTransfer {

  public Variable variable;
  public Binding binding;
  public String key;

  public DmnDataTransfer setVariable(Variable variable) {
    this.variable = variable;
    return this;
  }

  public DmnDataTransfer setBinding(Binding binding) {
    this.binding = binding;
    return this;
  }

  public DmnDataTransfer setKey(String key) {
    this.key = key;
    return this;
  }

}
