/*
 * Starts a case from an incoming email. The email set with email() is put into the trigger
 * instance's data, keyed by the Email class name, before the inherited start runs. Starting is
 * only allowed when the workflow's trigger is an EmailTrigger; any other workflow gets a
 * BadRequestException.
 */
package com.zenretor.product.task;

import com.zenretor.model.Email;
import com.zenretor.product.triggers.EmailTrigger;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;
import com.zenretor.workflow.impl.exceptions.BadRequestException;

public class EmailCaseStarter extends AutomaticCaseStarter {

  private Email email;
  
  public EmailCaseStarter(Dependencies dependencies) {
    super(dependencies);
  }
  
  @Override
  public Case startCase(Case newCase, TriggerInstance triggerInstance) {
    if (triggerInstance!=null) { 
      triggerInstance.data(Email.class.getName(), email);
    }
    return super.startCase(newCase, triggerInstance);
  }
  
  @Override
  protected void checkStartAllowed(ExecutableWorkflow workflow) {
    if (workflow.getTrigger()!=null && workflow.getTrigger() instanceof EmailTrigger) {
      // We can only check if the trigger is an email trigger, we do not check
      // if the sender is known.
      return;
    }
    throw new BadRequestException("Workflow " + workflow.getSourceWorkflowId() + " cannot be started by email.");
  }

  public EmailCaseStarter email(Email email) { 
    this.email = email;
    return this;
  }
}
