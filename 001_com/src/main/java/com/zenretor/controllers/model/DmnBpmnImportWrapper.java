/*
 * Carries a BPMN XML document together with DMN models keyed by string. Each model holds an
 * untyped graph object and the name of its selected decision. The fields are public, and the
 * set-prefixed setters return this so calls can be chained.
 */
package com.zenretor.controllers.model;

import java.util.Map;

public class DmnBpmnImportWrapper {

  public static class DmnModelWrapper {
    public Object dmnModelGraph;
    public String selectedDecision;

    public DmnModelWrapper setDmnModelGraph(Object dmnModelGraph) {
      this.dmnModelGraph = dmnModelGraph;
      return this;
    }

    public DmnModelWrapper setSelectedDecision(String selectedDecision) {
      this.selectedDecision = selectedDecision;
      return this;
    }
  }

  public String bpmnXml;
  public Map<String, DmnModelWrapper> dmnModels;

  public String getBpmnXml() {
    return bpmnXml;
  }

  public DmnBpmnImportWrapper setBpmnXml(String bpmnXml) {
    this.bpmnXml = bpmnXml;
    return this;
  }

  public Map<String, DmnModelWrapper> getDmnModels() {
    return dmnModels;
  }

  public DmnBpmnImportWrapper setDmnModels(Map<String, DmnModelWrapper> dmnModels) {
    this.dmnModels = dmnModels;
    return this;
  }
}
