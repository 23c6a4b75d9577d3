package com.zenretor.workflow.api.workflowinstance;

import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.api.workflow.Extensible;

import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * A workflow instance as it is stored and sent: which workflow it runs, when it started and
 * ended, its variable values and its properties.
 */
public class WorkflowInstance extends Extensible {

  protected WorkflowInstanceId id;
  protected WorkflowId workflowId;
  protected LocalDateTime start;
  protected LocalDateTime end;
  protected List<VariableInstance> variableInstances;
}
