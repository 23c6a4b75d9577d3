/*
 * Rebuilds an editor workflow from a stored ExecutableWorkflow: it copies the access list, name,
 * description, trigger, activities, transitions, variables, case name template and diagram from
 * the old workflow, runs the reference checker over the result, and then marks it changed.
 */
package com.zenretor.product.checker;

import com.zenretor.business.Workflows;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;

/**
 * Updates the workflow to a new state without updating the workflow-DB entry.
 */
public class WorkflowRestorer {

  /**
   * Supplied by the constructor and reused by every restore call, which calls initialize on it
   * before each check.
   */
  private WorkflowReferenceChecker checker = null;

  public WorkflowRestorer(WorkflowReferenceChecker checker) {
    this.checker = checker;
  }

  public EditorWorkflow restore(Organization organization, User actor, EditorWorkflow workflow, ExecutableWorkflow old) {
    // The same access
    AccessControlList.setAccess(workflow, AccessControlList.getAccess(old));
    Workflows.ensureAccess(workflow, workflow.getOwnerId());

    // The same workflow data
    workflow.setName(old.getName());
    workflow.setDescription(old.getDescription());
    workflow.setTrigger(old.getTrigger());
    workflow.setActivities(old.getActivities());
    workflow.setTransitions(old.getTransitions());
    workflow.setVariables(old.getVariables());
    workflow.caseNameTemplate((String) old.getProperty("nameTemplate"));
    workflow.setDiagram(old.getDiagram());

    // The copy, ID, owner, reset and case-column options are all switched off for this run.
    checker.initialize(organization)
      .doCopyFiles(false)
      .doReplaceIds(false)
      .doReplaceOwner(false)
      .doReset(false)
      .doCheckCaseColumns(false)
      .check(workflow, actor);

    workflow.setChanged(true);

    return workflow;
  }
}
