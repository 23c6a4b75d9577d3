package com.zenretor.product.task;

import com.zenretor.model.Organization;
import com.zenretor.product.engine.EngineDependencies;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;

/** Starts cases from an activity or timer event */
public class TimeTriggerCaseStarter extends AutomaticCaseStarter {
  
  /**
   * Case starter for workflows started by a time trigger, bound to one organization.
   */
  public TimeTriggerCaseStarter(EngineDependencies dependencies, Organization organization) {
    super(dependencies);
    this.organization = organization;
  }

  /**
   * Intentionally empty, so any workflow may be started by a time trigger.
   */
  @Override
  protected void checkStartAllowed(ExecutableWorkflow executableWorkflow) {
    // any workflow can be started by a time trigger
  }
}
