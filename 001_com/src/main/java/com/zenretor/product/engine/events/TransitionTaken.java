/*
 * Event for a taken transition, carrying the shared event context plus the transition id. Its
 * fluent setter returns TransitionTaken, so it can be chained after a subclass-typed reference.
 */
package com.zenretor.product.engine.events;

import com.zenretor.workflow.api.json.TypeName;

import org.bson.types.ObjectId;

@TypeName("transitionTaken")
public class TransitionTaken extends ExecutionEvent {

  protected ObjectId transitionId;

  public ObjectId getTransitionId() {
    return transitionId;
  }

  public void setTransitionId(ObjectId transitionId) {
    this.transitionId = transitionId;
  }

  public TransitionTaken transitionId(ObjectId transitionId) {
    this.transitionId = transitionId;
    return this;
  }
}
