package com.zenretor.workflow.api.bpmn;

/**
 * An object that reads its content from the current BPMN element.
 */
public interface BpmnReadable {

  void readBpmn(BpmnReader r);
}
