package com.zenretor.workflow.api.activities;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.workflow.Activity;

/**
 * A BPMN sub-process whose content (activities, transitions, variables) is nested in the
 * activity itself.
 */
@BpmnElement("subProcess")
public class EmbeddedSubprocess extends Activity {
}
