/*
 * Starts a case from a trigger instance after resolving the published executable workflow for the
 * trigger's source workflow and caching it on this starter. preLoadWorkflow loads and validates
 * that workflow, lets the subclass veto the start through checkStartAllowed, and then loads the
 * workflow's organization. getExecutableWorkflow either reuses the cached workflow or preloads it
 * on demand, and it writes the resolved ids back into the trigger. startCase refuses to start
 * until the organization is known.
 */
package com.zenretor.product.task;

import com.zenretor.model.Organization;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.query.WorkflowQuery;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.InternalServerException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;

import java.util.List;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class abstracts the functionality to evaluate a {@link TriggerInstance} and to start a case by the given
 * source workflow Id.
 */
public abstract class AutomaticCaseStarter extends CaseStarter {

  private static final Logger LOG = LoggerFactory.getLogger(AutomaticCaseStarter.class);
  
  public AutomaticCaseStarter(Dependencies dependencies) {
    super(dependencies);
  }
  
  @Override
  public Case startCase(Case aCase, TriggerInstance triggerInstance) {
    // In this class, organization is set only by preLoadWorkflow, so a start without a preload
    // fails here before the superclass runs.
    if (organization == null) {
      throw new IllegalArgumentException(I18nUtil.i18n("The organization hasn''t been initialized."));
    }
    if (triggerInstance == null) {
      throw new IllegalArgumentException(I18nUtil.i18n("A trigger instance is required to start the case."));
    }
    return super.startCase(aCase, triggerInstance);
  };

  /**
   * The steps run in a fixed order: the editor workflow must exist and be published, then exactly
   * one executable workflow must match its latest version, then the subclass check runs, and only
   * after that is the organization loaded.
   */
  public void preLoadWorkflow(ObjectId workflowId) {
    EditorWorkflow editorWorkflow = editorWorkflowStore.findForAutomaticTrigger(workflowId);
    
    NotFoundException.checkNotNull(editorWorkflow);
    if (!editorWorkflow.isPublished()) {
      throw new BadRequestException(I18nUtil.i18n("The process {0} was not yet published.", workflowId));
    }
    List<ExecutableWorkflow> executableWorkflows = workflowStore.findWorkflows(
            new WorkflowQuery().workflowId(new WorkflowId(editorWorkflow.getLatestVersion().toString())));
    
    // Zero matches and several matches both end in NotFoundException.
    NotFoundException.checkTrue(executableWorkflows.size() == 1);
    this.workflow = executableWorkflows.get(0);

    this.checkStartAllowed(workflow);

    ObjectId organizationId = Organization.getOrganizationIdObjectId(workflow);
    this.organization = organizationStore.findById(organizationId);
  }
  
  /**
   * A preloaded Workflow will be cached within the instances of this CaseStarter. If no Workflow has been preloaded with 
   * {@link #preLoadWorkflow(ObjectId)} beforehand, this method will load it.
   */
  @Override
  protected ExecutableWorkflow getExecutableWorkflow(TriggerInstance triggerInstance) {
    if (workflow == null) {
      try {
        // An invalid source id string makes the ObjectId constructor throw
        // IllegalArgumentException, which is reported as a process that was not found, as is any
        // such exception thrown during the preload.
        ObjectId sourceWorkflowId = new ObjectId(triggerInstance.getSourceWorkflowId());
        preLoadWorkflow(sourceWorkflowId);
      } catch (IllegalArgumentException e) {
        throw new NotFoundException(I18nUtil.i18n("Process not found for source \u2019{0}\u2019", 
                triggerInstance.getSourceWorkflowId()), e);
      }
    } else if (!this.workflow.getSourceWorkflowId().equals(triggerInstance.getSourceWorkflowId())) {
      // A cached workflow from a different source is never replaced; the mismatch is logged and
      // the start fails.
      LOG.error("The preloaded process\u2019 source " + this.workflow.getSourceWorkflowId() 
              + " and the triggered source " + triggerInstance.getSourceWorkflowId() + " do not match.");
      throw new InternalServerException("");
    }
    
    // In both branches, the trigger receives the resolved workflow's id and source id.
    triggerInstance.workflowId(workflow.getId());
    triggerInstance.sourceWorkflowId(workflow.getSourceWorkflowId());
    return workflow;
  }
  
  protected abstract void checkStartAllowed(ExecutableWorkflow workflow);
  
  public ExecutableWorkflow getWorkflow() {
    return workflow;
  }
}
