/*
 * Starts a case on request for the organization and actor given to the constructor. It resolves
 * the executable workflow from the trigger's workflow id or editor (source) workflow id. Once a
 * source id is known, the editor workflow's latest published version is always the one started.
 * The workflow must belong to the organization, and the actor must have start permission.
 */
package com.zenretor.product.task;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.query.WorkflowQuery;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.ForbiddenException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * 
 * Creates a new case and if bound to a process, start the process.
 * 
 * @see Case
 */
public class ManualCaseStarter extends CaseStarter {

  public ManualCaseStarter(Dependencies dependencies, Organization organization, User actor) {
    super(dependencies);
    this.organization = organization;
    this.actor = actor;
  }
  
  @Override
  protected ExecutableWorkflow getExecutableWorkflow(TriggerInstance triggerInstance) {
    // Either id may be set; the check below requires at least one of them.
    String editorWorkflowId = triggerInstance.getSourceWorkflowId();
    WorkflowId workflowId = triggerInstance.getWorkflowId();
    
    BadRequestException.checkTrue((editorWorkflowId != null
            || (workflowId != null)), "No workflow specified.");

    ExecutableWorkflow workflow = null;
    if (workflowId != null) {
      // A direct workflow id must match exactly one workflow of this organization, else
      // NotFoundException. Its source id then drives the latest-version lookup below.
      List<ExecutableWorkflow> workflows = workflowStore.findWorkflows(new WorkflowQuery().workflowId(workflowId));
      NotFoundException.checkTrue(workflows.size() == 1);
      workflow = workflows.get(0);
      NotFoundException.checkTrue(organization.id.equals(Organization.getOrganizationIdObjectId(workflow)));
      editorWorkflowId = workflow.getSourceWorkflowId();
      triggerInstance.sourceWorkflowId(workflow.getSourceWorkflowId());
    }
    
    
    // Check if we have an editor workflow ID
    if (editorWorkflowId != null) {
      try {
        EditorWorkflow editorWorkflow = editorWorkflowStore.find(new ObjectId(editorWorkflowId), organization.id);
        NotFoundException.checkNotNull(editorWorkflow, "Workflow not found for source '"+editorWorkflowId+"'");

        BadRequestException.checkTrue(editorWorkflow.isPublished(), "Editor workflow "+editorWorkflowId+" has not yet been published");
        // The latest version replaces the requested id. E.g. a request for version A whose editor
        // workflow's latest is B starts B: the workflow loaded for A is dropped and B is queried
        // below.
        workflowId = new WorkflowId(editorWorkflow.getLatestVersion().toString());
        triggerInstance.workflowId(workflowId);
        if (workflow!=null && !workflow.getId().equals(workflowId)) {
          workflow = null;
        }

      } catch (IllegalArgumentException e) {
        throw new NotFoundException("Workflow not found for source '"+editorWorkflowId+"'", e);
      }
    }
    
    if (workflow==null && workflowId!=null) {
      List<ExecutableWorkflow> workflows = workflowStore.findWorkflows(new WorkflowQuery().workflowId(workflowId));
      NotFoundException.checkTrue(workflows.size()==1);
      workflow = workflows.get(0);
      NotFoundException.checkTrue(organization.id.equals(Organization.getOrganizationIdObjectId(workflow)));
    }
    

    NotFoundException.checkNotNull(workflow, "No workflow version found.");
    
    checkStartAllowed(workflow);

    return workflow;
  }

  /**
   * A workflow without an ACL can be started by anyone; otherwise the actor needs the "start"
   * permission in this organization, else ForbiddenException.
   */
  protected void checkStartAllowed(ExecutableWorkflow workflow) {
    AccessControlList acl = AccessControlList.getAccess(workflow);
    ForbiddenException.checkTrue(acl==null || acl.hasPermission(organization, actor, "start"), "You don't have permission to start workflow "+workflow.getId());
  }
}
