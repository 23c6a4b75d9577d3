/*
 * Carries an action's output values as a map from names to TypedValue, with a getter, a setter and
 * a chaining setter.
 */
package com.zenretor.model.service;

import com.zenretor.workflow.api.model.TypedValue;

import java.util.Map;

public class ActionInstanceEnd {

  protected Map<String, TypedValue> outputValues;


  public Map<String, TypedValue> getOutputValues() {
    return outputValues;
  }

  public void setOutputValues(Map<String, TypedValue> outputValues) {
    this.outputValues = outputValues;
  }

  /**
   * Keeps the caller's map itself, not a copy.
   */
  public ActionInstanceEnd outputValues(Map<String, TypedValue> outputValues) {
    this.outputValues = outputValues;
    return this;
  }
}
