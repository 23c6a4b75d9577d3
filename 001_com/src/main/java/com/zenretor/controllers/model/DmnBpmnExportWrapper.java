/*
 * Bundles a BPMN XML document with a map from string keys to DMN links, each naming a decision id
 * and a diagram id. Both classes keep private fields behind getters and set-prefixed setters that
 * return this.
 */
package com.zenretor.controllers.model;

import java.util.Map;

public class DmnBpmnExportWrapper {

  public static class DmnLinkWrapper {
    private String decisionId;
    private String diagramId;

    public DmnLinkWrapper setDecisionId(String decisionId) {
      this.decisionId = decisionId;
      return this;
    }

    public DmnLinkWrapper setDiagramId(String diagramId) {
      this.diagramId = diagramId;
      return this;
    }

    public String getDecisionId() {
      return decisionId;
    }

    public String getDiagramId() {
      return diagramId;
    }
  }

  private String bpmnXml;

  /**
   * The keys are whatever the filler chooses. This class does not check them against the XML.
   */
  private Map<String, DmnLinkWrapper> decisionMapping;

  public DmnBpmnExportWrapper setBpmnXml(String bpmnXml) {
    this.bpmnXml = bpmnXml;
    return this;
  }

  public DmnBpmnExportWrapper setDecisionMapping(Map<String, DmnLinkWrapper> decisionMapping) {
    this.decisionMapping = decisionMapping;
    return this;
  }

  public String getBpmnXml() {
    return bpmnXml;
  }

  public Map<String, DmnLinkWrapper> getDecisionMapping() {
    return decisionMapping;
  }

}
