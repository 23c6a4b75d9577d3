package com.zenretor.workflow.api.activities;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.workflow.Activity;

/**
 * A BPMN task without a type: it does nothing and continues at once.
 */
@BpmnElement("task")
public class NoneTask extends Activity {
}
