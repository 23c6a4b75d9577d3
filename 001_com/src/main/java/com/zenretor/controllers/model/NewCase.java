/*
 * Extends a case with a trigger instance. It overrides the inherited fluent setters to return
 * NewCase, so a chain mixing inherited and new setters keeps this type and can still call
 * triggerInstance.
 */
package com.zenretor.controllers.model;

import com.zenretor.product.task.Case;
import com.zenretor.workflow.api.model.TriggerInstance;

import org.joda.time.LocalDateTime;

public class NewCase extends Case {

  public TriggerInstance triggerInstance;
  
  public NewCase triggerInstance(TriggerInstance triggerInstance) {
    this.triggerInstance = triggerInstance;
    return this;
  }

  /**
   * Each override delegates to the superclass, discards its result and returns this instead.
   */
  @Override
  public NewCase name(String name) {
    super.name(name);
    return this;
  }

  @Override
  public NewCase description(String description) {
    super.description(description);
    return this;
  }

  @Override
  public NewCase id(String id) {
    super.id(id);
    return this;
  }

  @Override
  public NewCase dueDate(LocalDateTime dueDate) {
    super.dueDate(dueDate);
    return this;
  }

  @Override
  public NewCase property(String key, Object value) {
    super.property(key, value);
    return this;
  }

  @Override
  public NewCase propertyOpt(String key, Object value) {
    super.propertyOpt(key, value);
    return this;
  }
}
