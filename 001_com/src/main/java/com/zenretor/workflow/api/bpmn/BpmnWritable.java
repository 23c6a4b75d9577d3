package com.zenretor.workflow.api.bpmn;

/**
 * An object that writes its content to the current BPMN element.
 */
public interface BpmnWritable {

  void writeBpmn(BpmnWriter w);
}
