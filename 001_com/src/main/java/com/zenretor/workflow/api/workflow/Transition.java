package com.zenretor.workflow.api.workflow;

import com.zenretor.workflow.api.condition.Condition;

/**
 * A sequence flow from one activity to another, optionally taken only when its condition holds.
 */
public class Transition extends Element {

  protected String id;
  protected String fromId;
  protected String toId;
  protected Condition condition;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getFromId() {
    return fromId;
  }

  public void setFromId(String fromId) {
    this.fromId = fromId;
  }

  public String getToId() {
    return toId;
  }

  public void setToId(String toId) {
    this.toId = toId;
  }

  public Condition getCondition() {
    return condition;
  }

  /**
   * A transition is valid when both of its ends are set.
   */
  public boolean isValid() {
    return fromId != null && toId != null;
  }
}
