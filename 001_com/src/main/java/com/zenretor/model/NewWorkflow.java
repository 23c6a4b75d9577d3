/*
 * Extends the editor workflow model with a template id and a private flag. It overrides the
 * inherited chained setters so they return NewWorkflow, which keeps a call chain typed as the
 * subclass. Most overrides call the superclass and return this. The trigger and templateId
 * overrides instead assign a field directly.
 */
package com.zenretor.model;

import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.Transition;
import com.zenretor.workflow.api.workflow.Trigger;
import com.zenretor.workflow.api.workflow.Variable;

import org.bson.types.ObjectId;

public class NewWorkflow extends EditorWorkflow {
  
  public ObjectId templateId;
  /**
   * Boxed so it can be unset. Callers should read it through isPrivate(), which treats null as
   * false.
   */
  public Boolean isPrivate;

  /**
   * Assigns the inherited trigger field directly instead of calling the superclass setter.
   */
  @Override
  public NewWorkflow trigger(Trigger trigger) {
    this.trigger = trigger;
    return this;
  }
  
  /**
   * Writes the templateId field declared in this class and does not call the superclass version.
   */
  @Override
  public NewWorkflow templateId(ObjectId templateId) {
    this.templateId = templateId;
    return this;
  }

  public NewWorkflow isPrivate(Boolean isPrivate) {
    this.isPrivate = isPrivate;
    return this;
  }

  /**
   * Only Boolean.TRUE yields true, so both null and false count as not private.
   */
  public boolean isPrivate() {
    return Boolean.TRUE.equals(isPrivate);
  }

  @Override
  public NewWorkflow name(String name) {
    super.name(name);
    return this;
  }
  @Override
  public NewWorkflow category(String category) {
    super.category(category);
    return this;
  }
  /**
   * The id-taking and id-less overloads of activity, transition and variable each pass through to
   * the matching superclass method unchanged.
   */
  @Override
  public NewWorkflow activity(String id, Activity activity) {
    super.activity(id, activity);
    return this;
  }
  @Override
  public NewWorkflow activity(Activity activity) {
    super.activity(activity);
    return this;
  }
  @Override
  public NewWorkflow transition(String fromId, Transition transition) {
    super.transition(fromId, transition);
    return this;
  }
  @Override
  public NewWorkflow transition(Transition transition) {
    super.transition(transition);
    return this;
  }
  @Override
  public NewWorkflow variable(String name, DataType type) {
    super.variable(name, type);
    return this;
  }
  @Override
  public NewWorkflow variable(Variable variable) {
    super.variable(variable);
    return this;
  }
  @Override
  public NewWorkflow id(WorkflowId id) {
    super.id(id);
    return this;
  }
  @Override
  public NewWorkflow description(String description) {
    super.description(description);
    return this;
  }
  @Override
  public NewWorkflow property(String key, Object value) {
    super.property(key, value);
    return this;
  }
  @Override
  public NewWorkflow propertyOpt(String key, Object value) {
    super.propertyOpt(key, value);
    return this;
  }
}
