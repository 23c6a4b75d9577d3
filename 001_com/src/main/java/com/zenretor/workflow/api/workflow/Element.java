package com.zenretor.workflow.api.workflow;

import com.zenretor.workflow.api.bpmn.XmlElement;

/**
 * A workflow model element. When it was read from BPMN, it keeps the XML it came from, so the
 * parts the model does not cover can be written back.
 */
public class Element extends Extensible {

  protected XmlElement bpmn;

  public XmlElement getBpmn() {
    return bpmn;
  }

  public void setBpmn(XmlElement bpmn) {
    this.bpmn = bpmn;
  }
}
