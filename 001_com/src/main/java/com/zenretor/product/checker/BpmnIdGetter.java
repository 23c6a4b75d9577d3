package com.zenretor.product.checker;

import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.Transition;

import java.util.HashMap;
import java.util.Map;

/**
 * Retrieves the BPMN-IDs from the workflow elements and stores them in bpmnIds map.
 *
 */
public class BpmnIdGetter {

  /** Contains the IDs of the workflow elements as keys and the BPMN-IDs as values. */
  private Map<String, String> bpmnIds;

  /**
   * Builds a fresh map on every call, so ids from an earlier workflow never carry over. Only
   * elements whose bpmnId property is set get an entry.
   */
  public void process(AbstractWorkflow workflow) {
    bpmnIds = new HashMap<>();

    if (workflow.getProperty(BpmnIdSetter.BPMN_ID) != null) {
      // The cast assumes the property holds a String, as BpmnIdSetter stores it; any other type
      // throws ClassCastException.
      bpmnIds.put(workflow.getId().getInternal(), (String)workflow.getProperty(BpmnIdSetter.BPMN_ID)); // The workflow ID is not optional
    }

    if (workflow.getActivities() != null) {
      for (Activity activity : workflow.getActivities()) {
        Object bpmnId = activity.getProperty(BpmnIdSetter.BPMN_ID);
        if (bpmnId != null) {
          // Activity and transition ids share one map, so an activity and a transition with the
          // same id keep only the later value, the transition's.
          bpmnIds.put(activity.getId(), (String)bpmnId); // The activity ID is not optional
        }
      }
    }

    if (workflow.getTransitions() != null) {
      for (Transition transition : workflow.getTransitions()) {
        Object bpmnId = transition.getProperty(BpmnIdSetter.BPMN_ID);
        if (bpmnId != null) {
          bpmnIds.put(transition.getId(), (String)bpmnId); // The transition ID is not optional
        }
      }
    }
  }

  /**
   * Returns null until process has been called at least once.
   */
  public Map<String, String> getBpmnIds() {
    return bpmnIds;
  }

}
