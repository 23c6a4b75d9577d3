package com.zenretor.product.checker;

import com.zenretor.product.activities.UserTask;
import com.zenretor.product.form.Form;
import com.zenretor.product.triggers.FormTrigger;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.Transition;

import java.util.Iterator;

/**
* This checker makes some updates that just work on the workflow structure, without knowing anything about the organization.
* These actions just change possible irregularities which a workflow would come up with.
* 
*/
public class WorkflowSanitizer  {

  /**
   * Only changes structure: removes invalid transitions with their edges, and empty form fields.
   */
  public void sanitize(AbstractWorkflow workflow) {
    if (workflow == null) {
      throw new IllegalArgumentException("The workflow cannot be null.");
    }

    removeDanglingTransitions(workflow);
    removeEmptyFormFields(workflow);
  }

  private void removeDanglingTransitions(AbstractWorkflow workflow) {
    if (workflow.getTransitions() != null) {
      Iterator<Transition> transitionIterator = workflow.getTransitions().iterator();
      while (transitionIterator.hasNext()) {
        // The iterator remove avoids a ConcurrentModificationException. The matching edge is
        // removed afterwards by transition id.
        Transition transition = transitionIterator.next();
        if (!transition.isValid()) {
          transitionIterator.remove();
          removeDiagramEdge(workflow, transition.getId());
        }
      }
    }
  }

  private void removeDiagramEdge(AbstractWorkflow workflow, String transitionId) {
    if (workflow.getDiagram() != null && transitionId != null) {
      workflow.getDiagram().removeEdge(transitionId);
    }
  }

  /**
   * Cleans the form of a FormTrigger and the form of every UserTask. A null form is skipped.
   */
  private void removeEmptyFormFields(AbstractWorkflow workflow) {
    if (workflow.getTrigger() != null) {
      if (workflow.getTrigger() instanceof FormTrigger) { // The form trigger
        removeEmptyFormFields(((FormTrigger)workflow.getTrigger()).getForm());
      }
    }

    if (workflow.getActivities() != null) {
      workflow.getActivities().stream() //
        // Check and adapt the user task forms
        .filter(activity -> activity instanceof UserTask) //
        .forEach(activity -> removeEmptyFormFields(((UserTask)activity).getForm()));
    }
  }

  private void removeEmptyFormFields(Form form) {
    if (form != null) {
      form.removeEmptyFields();
    }
  }
}
