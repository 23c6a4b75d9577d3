package com.zenretor.workflow.impl.activity;

import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.api.model.TypedValue;
import com.zenretor.workflow.api.workflow.Trigger;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.workflow.WorkflowImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.Map;

/**
 * Runtime behaviour of one kind of trigger. The parser creates one instance per parsed workflow
 * with the no-argument constructor of the class named like the API class plus "Impl".
 */
public abstract class AbstractTriggerImpl<T extends Trigger> {

  public Class<T> triggerApiClass;
  public T trigger;
  public Dependencies dependencies;
  /** Trigger output keys mapped to the ids of the variables that receive them. */
  public Map<String,String> outputs;

  public AbstractTriggerImpl(Class<T> triggerApiClass) {
    this.triggerApiClass = triggerApiClass;
  }

  /** Keeps the API trigger and its outputs; implementations parse more after calling this. */
  public void parse(WorkflowImpl workflow, T trigger, WorkflowParser parser) {
    this.trigger = trigger;
    this.dependencies = parser.dependencies;
    this.outputs = trigger.getOutputs();
  }

  /** Called when the workflow is deployed, e.g. to schedule the next start. */
  public void published(WorkflowImpl workflow) {
  }

  /**
   * Applies a trigger instance to a new workflow instance: its transient data becomes transient
   * properties. Implementations that copy data into variables call setVariableValues.
   */
  public void applyTriggerData(WorkflowInstanceImpl workflowInstance, TriggerInstance triggerInstance) {
    Map<String,Object> transientData = triggerInstance.getTransientData();
    if (transientData != null) {
      for (Map.Entry<String,Object> entry : transientData.entrySet()) {
        workflowInstance.setTransientProperty(entry.getKey(), entry.getValue());
      }
    }
  }

  /** Sets each output variable to the trigger data under its output key, when the data has it. */
  public void setVariableValues(WorkflowInstanceImpl workflowInstance, TriggerInstance triggerInstance) {
    Map<String,TypedValue> data = triggerInstance.getData();
    if (outputs != null && data != null) {
      for (Map.Entry<String,String> output : outputs.entrySet()) {
        if (output.getValue() != null && data.containsKey(output.getKey())) {
          TypedValue typedValue = data.get(output.getKey());
          workflowInstance.setVariableValue(output.getValue(), typedValue != null ? typedValue.getValue() : null);
        }
      }
    }
  }

  public <S> S resolve(Class<S> type) {
    return dependencies.get(type);
  }
}
