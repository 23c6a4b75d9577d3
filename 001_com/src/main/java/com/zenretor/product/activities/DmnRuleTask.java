/*
 * Describes a business rule task in a workflow definition. It carries the decision model as a JSON
 * string, plus ids that select the diagram and the decision to evaluate. It serialises under the
 * type name dmnRuleTask, maps to the BPMN businessRuleTask element and reports its license feature
 * id.
 */
package com.zenretor.product.activities;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Activity;

@TypeName("dmnRuleTask")
@BpmnElement("businessRuleTask")
public class DmnRuleTask extends Activity implements FeatureComponent {

  public static final String KEY = "dmnRuleTask";

  String jsonModel;
  String diagramId;
  String decisionId;
  
  @Override
  public String getFeature() {
	  return "Activity.DmnRuleTask";
  }

  @Override
  public DmnRuleTask name(String name) {
    super.name(name);
    return this;
  }

  public String getJsonModel() {
    return jsonModel;
  }
  
  public String getDiagramId() {
    return diagramId;
  }
  
  public String getDecisionId() {
    return decisionId;
  }

  /**
   * The model is kept as a raw string here; DmnRuleTaskImpl parses it into a decision requirements
   * graph.
   */
  public DmnRuleTask jsonModel(String jsonModelAsString) {
    this.jsonModel = jsonModelAsString;
    return this;
  }
  
  public DmnRuleTask diagramId(String diagramId) {
    this.diagramId = diagramId;
    return this;
  }
  
  public DmnRuleTask decisionId(String decisionId) {
    this.decisionId = decisionId;
    return this;
  }

}
