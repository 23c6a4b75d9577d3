package com.zenretor.workflow.impl.activity.types;

import com.zenretor.mongo.WorkflowStore;
import com.zenretor.workflow.api.activities.SubProcess;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.api.model.TypedValue;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.query.WorkflowQuery;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;
import com.zenretor.workflow.api.workflow.Variable;
import com.zenretor.workflow.impl.WorkflowEngineImpl;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.activity.AbstractActivityType;
import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.activity.OutputDescriptor;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.VariableInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts the latest published version of another workflow and waits until it ends. The inputs of
 * the activity are keyed by variable ids of the called workflow and give their start values; the
 * outputs map variable ids of the called workflow to variables of the calling one, which get the
 * values the called workflow ended with. Then the calling activity moves on.
 */
public class SubProcessImpl extends AbstractActivityType<SubProcess> {

  /**
   * Keys of the transient data of the trigger instance that starts the called workflow: the ids
   * of the calling workflow instance and activity instance, which the engine sets on the called
   * workflow instance as callingWorkflowInstanceId and callingActivityInstanceId.
   */
  public static final String KEY_CALLING_WORKFLOW_INSTANCE_ID = "callingWorkflowInstanceId";
  public static final String KEY_CALLING_ACTIVITY_INSTANCE_ID = "callingActivityInstanceId";

  /** The id of the editor workflow whose latest published version is called. */
  protected String subWorkflowSourceId;

  public SubProcessImpl() {
    this(SubProcess.class);
  }

  public SubProcessImpl(Class<SubProcess> activityApiClass) {
    super(activityApiClass);
  }

  @Override
  public void parse(ActivityImpl activityImpl, SubProcess activity, WorkflowParser parser) {
    super.parse(activityImpl, activity, parser);
    subWorkflowSourceId = activity.getSubWorkflowSourceId();
    if (subWorkflowSourceId == null) {
      parser.addError("Sub-process without a workflow to call");
    }
  }

  @Override
  public void execute(ActivityInstanceImpl activityInstance) {
    if (subWorkflowSourceId == null) {
      reportError(activityInstance, "No workflow to call is configured");
      activityInstance.onwards();
      return;
    }
    TriggerInstance triggerInstance = new TriggerInstance()
      .sourceWorkflowId(subWorkflowSourceId)
      .transientData(KEY_CALLING_WORKFLOW_INSTANCE_ID, activityInstance.workflowInstance.id)
      .transientData(KEY_CALLING_ACTIVITY_INSTANCE_ID, activityInstance.id);
    for (Map.Entry<String,TypedValue> input : activityInstance.getInputValues().entrySet()) {
      triggerInstance.data(input.getKey(), input.getValue() != null ? input.getValue().getValue() : null);
    }
    startWorkflowInstance(activityInstance, triggerInstance);
  }

  /**
   * Starts the called workflow instance, which keeps the calling one locked until it is stored. A
   * called workflow that can't be started is reported and the calling activity moves on.
   */
  protected void startWorkflowInstance(ActivityInstanceImpl activityInstance, TriggerInstance triggerInstance) {
    WorkflowEngineImpl workflowEngine = resolve(WorkflowEngineImpl.class);
    try {
      WorkflowInstanceImpl calledWorkflowInstance = workflowEngine.startInitialize(triggerInstance);
      calledWorkflowInstance.callingWorkflowInstanceId = activityInstance.workflowInstance.id;
      calledWorkflowInstance.callingActivityInstanceId = activityInstance.id;
      calledWorkflowInstance.addLockedWorkflowInstance(activityInstance.workflowInstance);
      activityInstance.setCalledWorkflowInstanceId(calledWorkflowInstance.id);
      workflowEngine.startExecute(calledWorkflowInstance);
    } catch (RuntimeException e) {
      log.debug("Sub-process start failed: " + e.getMessage(), e);
      reportError(activityInstance, "Could not start workflow " + subWorkflowSourceId + ": " + e.getMessage());
      activityInstance.onwards();
    }
  }

  /** Takes the output values of the ended workflow instance and moves the calling activity on. */
  @Override
  public void calledWorkflowInstanceEnded(ActivityInstanceImpl callingActivityInstance, WorkflowInstanceImpl calledWorkflowInstance) {
    mapOutputVariables(callingActivityInstance, calledWorkflowInstance);
    callingActivityInstance.onwards();
  }

  /**
   * Sets each calling variable named in the outputs to the value of its variable in the called
   * workflow instance. Variables the called instance doesn't have are left alone.
   */
  public void mapOutputVariables(ActivityInstanceImpl callingActivityInstance, WorkflowInstanceImpl calledWorkflowInstance) {
    Map<String,String> outputs = getOutputs();
    if (outputs != null) {
      for (Map.Entry<String,String> output : outputs.entrySet()) {
        VariableInstanceImpl calledVariableInstance = calledWorkflowInstance.findVariableInstance(output.getKey());
        if (output.getValue() != null && calledVariableInstance != null) {
          callingActivityInstance.setVariableValue(output.getValue(), calledVariableInstance.getValue());
        }
      }
    }
  }

  protected void reportError(ActivityInstanceImpl activityInstance, String message) {
    log.error("Sub-process " + activityInstance + " of workflow instance " + activityInstance.workflowInstance + ": " + message);
  }

  /** An input per variable of the called workflow; null when it is not published. */
  public List<InputDescriptor> getInputDescriptors() {
    ExecutableWorkflow calledWorkflow = findCalledWorkflow();
    if (calledWorkflow == null) {
      return null;
    }
    List<InputDescriptor> inputDescriptors = new ArrayList<>();
    if (calledWorkflow.getVariables() != null) {
      for (Variable variable : calledWorkflow.getVariables()) {
        inputDescriptors.add(new InputDescriptor()
          .key(variable.getId())
          .name(variable.getName() != null ? variable.getName() : variable.getId())
          .type(variable.getType()));
      }
    }
    return inputDescriptors;
  }

  /** An output per variable of the called workflow; null when it is not published. */
  public List<OutputDescriptor> getOutputDescriptors() {
    ExecutableWorkflow calledWorkflow = findCalledWorkflow();
    if (calledWorkflow == null) {
      return null;
    }
    List<OutputDescriptor> outputDescriptors = new ArrayList<>();
    if (calledWorkflow.getVariables() != null) {
      for (Variable variable : calledWorkflow.getVariables()) {
        outputDescriptors.add(new OutputDescriptor()
          .key(variable.getId())
          .name(variable.getName() != null ? variable.getName() : variable.getId())
          .type(variable.getType()));
      }
    }
    return outputDescriptors;
  }

  /** The latest published version of the called workflow, or null. */
  protected ExecutableWorkflow findCalledWorkflow() {
    if (subWorkflowSourceId == null) {
      return null;
    }
    WorkflowStore workflowStore = resolve(WorkflowEngineImpl.class).getWorkflowStore();
    WorkflowId workflowId = workflowStore.findLatestWorkflowIdBySource(subWorkflowSourceId);
    if (workflowId == null) {
      return null;
    }
    List<ExecutableWorkflow> workflows = workflowStore.findWorkflows(new WorkflowQuery().workflowId(workflowId));
    return workflows != null && !workflows.isEmpty() ? workflows.get(0) : null;
  }
}
