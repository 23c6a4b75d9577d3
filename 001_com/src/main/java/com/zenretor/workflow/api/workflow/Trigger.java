package com.zenretor.workflow.api.workflow;

import com.zenretor.workflow.api.bpmn.BpmnReadable;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWritable;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.bpmn.XmlElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts instances of a workflow. The outputs map trigger data keys to the ids of the variables
 * they are stored in. Subclasses are stored under their
 * {@link com.zenretor.workflow.api.json.TypeName}; in BPMN they write the trigger element with
 * their type attribute and call {@link #writeBpmn(BpmnWriter)} for the outputs inside it.
 */
public class Trigger implements BpmnReadable, BpmnWritable {

  protected Map<String, String> outputs;

  public Map<String, String> getOutputs() {
    return outputs;
  }

  public void setOutputs(Map<String, String> outputs) {
    this.outputs = outputs;
  }

  public Trigger output(String key, String outputVariableId) {
    if (outputs == null) {
      outputs = new LinkedHashMap<>();
    }
    outputs.put(key, outputVariableId);
    return this;
  }

  /** Reads the outputs from the output elements of the current trigger element. */
  @Override
  public void readBpmn(BpmnReader r) {
    for (XmlElement outputXml : r.readElementsZenretor("output")) {
      r.startElement(outputXml);
      output(r.readStringAttributeZenretor("key"), r.readStringAttributeZenretor("variableId"));
      r.endElement();
    }
  }

  /** Writes the outputs as output elements into the current trigger element. */
  @Override
  public void writeBpmn(BpmnWriter w) {
    if (outputs != null) {
      for (Map.Entry<String, String> output : outputs.entrySet()) {
        w.startElementZenretor("output");
        w.writeStringAttributeZenretor("key", output.getKey());
        w.writeStringAttributeZenretor("variableId", output.getValue());
        w.endElement();
      }
    }
  }
}
