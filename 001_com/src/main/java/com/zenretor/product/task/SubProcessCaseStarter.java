package com.zenretor.product.task;

import com.zenretor.product.engine.EngineDependencies;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;

/** Starts cases from an activity or timer event */
public class SubProcessCaseStarter extends AutomaticCaseStarter {

  /**
   * Case starter used for subprocesses started from a parent activity or timer event.
   */
  public SubProcessCaseStarter(EngineDependencies dependencies) {
    super(dependencies);
  }

  @Override
  public Case startCase(Case case_, TriggerInstance triggerInstance) {
    // todo: limit max number of subprocesses per case?
    return super.startCase(case_, triggerInstance);
  }


  /**
   * Intentionally empty, so no workflow is refused when started from a parent activity instance.
   */
  @Override
  protected void checkStartAllowed(ExecutableWorkflow executableWorkflow) {
    // any workflow can be executed by a parent activity instance
  }
}
