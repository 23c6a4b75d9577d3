package com.zenretor.workflow.api.activities;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Activity;

/**
 * Takes exactly one outgoing transition: the first whose condition holds, else the default
 * transition.
 */
@TypeName("exclusiveGateway")
@BpmnElement("exclusiveGateway")
public class ExclusiveGateway extends Activity {
}
