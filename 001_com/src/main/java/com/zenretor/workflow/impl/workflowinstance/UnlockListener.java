package com.zenretor.workflow.impl.workflowinstance;

/**
 * Called once after the workflow instance it was added to is stored and its lock released.
 */
public interface UnlockListener {

  void unlocked(WorkflowInstanceImpl workflowInstance);
}
