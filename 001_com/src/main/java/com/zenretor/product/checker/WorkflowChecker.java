package com.zenretor.product.checker;

import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.impl.exceptions.BadRequestException;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the checks a workflow goes through before it is saved or published. A check collects
 * its errors; the caller then decides with throwIfHasErrors whether the workflow is refused.
 */
public abstract class WorkflowChecker {

  protected List<String> errors = new ArrayList<>();

  public abstract void check(AbstractWorkflow workflow);

  protected void addError(String error) {
    errors.add(error);
  }

  public boolean hasErrors() {
    return !errors.isEmpty();
  }

  public List<String> getErrors() {
    return errors;
  }

  /**
   * Refuses the workflow as a bad request when errors were found; the message is the main error
   * message followed by a newline and the list of errors.
   */
  public void throwIfHasErrors() {
    if (hasErrors()) {
      throw new BadRequestException(getMainErrorMessage() + "\n" + getErrors());
    }
  }

  protected abstract String getMainErrorMessage();
}
