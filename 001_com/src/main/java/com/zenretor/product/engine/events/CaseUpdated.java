package com.zenretor.product.engine.events;

import com.zenretor.workflow.api.json.TypeName;

/**
 * Event recorded when a field of a case is changed, with the new value.
 */
@TypeName("caseUpdated")
public class CaseUpdated extends ExecutionEvent {

  protected String field;
  protected Object value;

  public String getField() {
    return field;
  }

  public CaseUpdated field(String field) {
    this.field = field;
    return this;
  }

  public Object getValue() {
    return value;
  }

  public CaseUpdated value(Object value) {
    this.value = value;
    return this;
  }
}
