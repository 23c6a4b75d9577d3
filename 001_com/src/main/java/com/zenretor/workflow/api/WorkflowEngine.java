package com.zenretor.workflow.api;

import com.zenretor.workflow.api.model.Message;

/**
 * Runs deployed workflows. Components that only need to continue waiting workflow instances find
 * the engine under this interface in the dependencies.
 */
public interface WorkflowEngine {

  /**
   * Locks the workflow instance the message names, hands the message to its waiting activity
   * instance and stores and unlocks the workflow instance when it waits again or has ended.
   */
  void send(Message message);
}
