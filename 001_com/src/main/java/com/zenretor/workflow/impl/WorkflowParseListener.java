package com.zenretor.workflow.impl;

import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.impl.workflow.WorkflowImpl;

/**
 * Runs after a workflow is parsed. The parser finds every implementation among the ingredients of
 * the dependencies.
 */
public interface WorkflowParseListener {

  void workflowParsed(AbstractWorkflow workflow, WorkflowImpl workflowImpl, WorkflowParser parser);
}
