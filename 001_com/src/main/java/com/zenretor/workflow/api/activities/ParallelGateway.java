package com.zenretor.workflow.api.activities;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Activity;

/**
 * Takes every outgoing transition. As a join it waits until a path has arrived over each incoming
 * transition and then goes on once.
 */
@TypeName("parallelGateway")
@BpmnElement("parallelGateway")
public class ParallelGateway extends Activity {
}
