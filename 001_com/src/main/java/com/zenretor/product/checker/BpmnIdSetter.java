/*
 * Copies each element's own ID into a property under the key bpmnId, for the workflow, its
 * activities and its transitions, so BpmnIdGetter can later read the values back as an element-ID
 * to BPMN-ID map.
 */
package com.zenretor.product.checker;

import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.Transition;

/**
 * Sets the BPMN-IDs as property in all the workflow elements.
 *
 */
public class BpmnIdSetter {

  /** The key to mark the BPMN-IDs. */
  public static final String BPMN_ID = "bpmnId";

  public void process(AbstractWorkflow workflow) {
    // An element with a null ID is skipped, so it never gets a bpmnId property.
    if (workflow.getId() != null) {
      workflow.setProperty(BPMN_ID, workflow.getId().getInternal());
    }

    if (workflow.getActivities() != null) {
      for (Activity activity : workflow.getActivities()) {
        if (activity.getId() != null) {
          activity.setProperty(BPMN_ID, activity.getId());
        }
      }
    }

    if (workflow.getTransitions() != null) {
      for (Transition transition : workflow.getTransitions()) {
        if (transition.getId() != null) {
          transition.setProperty(BPMN_ID, transition.getId());
        }
      }
    }
  }
}
