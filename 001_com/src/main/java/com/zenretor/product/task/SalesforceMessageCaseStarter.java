/*
 * Guards case starts that come from a Salesforce message. The starter is built with both its
 * dependencies and a fixed organization, and it refuses any workflow whose trigger is not a
 * SalesforceMessageTrigger.
 */
package com.zenretor.product.task;

import com.zenretor.model.Organization;
import com.zenretor.product.integration.salesforce.trigger.SalesforceMessageTrigger;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;
import com.zenretor.workflow.impl.exceptions.BadRequestException;

public class SalesforceMessageCaseStarter extends AutomaticCaseStarter {

  public SalesforceMessageCaseStarter(Dependencies dependencies, Organization organization) {
    super(dependencies);
    this.organization = organization;
  }

  @Override
  protected void checkStartAllowed(ExecutableWorkflow executableWorkflow) {
    // A workflow with no trigger at all is rejected just like one with another trigger type, and
    // the BadRequestException names the source workflow id.
    if (executableWorkflow.getTrigger() == null || !(executableWorkflow.getTrigger() instanceof SalesforceMessageTrigger)) {
      throw new BadRequestException("Workflow " + executableWorkflow.getSourceWorkflowId() + " cannot be started by a Salesforce message.");
    }
  }
}
