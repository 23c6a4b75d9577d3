/*
 * Evaluates a DMN decision model as a workflow step. parse turns the task's JSON model into the
 * root diagram, the input bindings and a simulation service. execute reads each bound input from
 * the running instance, converts it to DMN values and runs the simulation, then converts the first
 * output back. It records an evaluated or not-evaluable event and stores the result in an output
 * variable. Without a JSON model, parsing stops early and execution records only a not-evaluable
 * event; execution ends by moving the instance onwards, also after a failed evaluation.
 */
package com.zenretor.product.activities;

import com.zenretor.model.events.DmnDecisionEvaluatedEvent;
import com.zenretor.model.events.DmnDecisionNotEvaluableEvent;
import com.zenretor.product.db.stores.EventStore;
import com.zenretor.product.dmn.exceptions.NoEnumValueForChoiceException;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.api.workflow.InputParameter;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.activity.AbstractActivityType;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflow.BindingImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenvolor.bdm.simulation.BdmSimulationService;
import com.zenvolor.bdm.simulation.BdmTypes;
import com.zenvolor.bdm.simulation.exchange.BdmSimulationRequest;
import com.zenvolor.bdm.simulation.exchange.BdmSimulationResponse;
import com.zenvolor.dmn.DmnDecisionRequirementsGraph;
import com.zenvolor.dmn.DmnDiagram;
import com.zenvolor.dmn.DmnRequirement;
import com.zenvolor.dmn.data.DmnInput;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.type.DmnType;
import com.zenvolor.dmn.decision.DmnDecision;
import com.zenvolor.util.json.JacksonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DmnRuleTaskImpl extends AbstractActivityType<DmnRuleTask> {

  public static final String KEY_OUTPUT = "output";
  private Map<String, BindingImpl<Object>> inputBindingImpls;
  private DmnDiagram dmnDiagram;
  private DmnZenretorConverter dmnZenretorConverter;
  private BdmSimulationService simulationService;

  public DmnRuleTaskImpl() {
    super(DmnRuleTask.class);
  }

  @Override
  public void parse(ActivityImpl activityImpl, DmnRuleTask activity, WorkflowParser parser) {
    super.parse(activityImpl, activity, parser);
    // Without a JSON model the diagram, bindings and simulation service stay unset; execute checks
    // isValid before touching them.
    if (!isValid()) {
	log.debug("DmnRuleTask {} has no decision model JSON", activity);
	return;
    }

    // parseDmnDiagram throws when the graph has no root diagram, so such a model fails at parse
    // time rather than at execution.
    parseDmnDiagram();
    parseDecisionInputs(parser);

    dmnZenretorConverter = new DmnZenretorConverter();

    DmnDecisionRequirementsGraph graph = 
	JacksonUtil.fromString(
	  activity.jsonModel, 
	  DmnDecisionRequirementsGraph.class);
    this.simulationService = new BdmSimulationService(graph);
  }

  @Override
  public void execute(ActivityInstanceImpl activityInstance) {
	  EventStore eventStore = resolve(EventStore.class);
	  try {
		if (isValid()) {
			BdmSimulationRequest simulationInput = collectSimulationInput(activityInstance);
			BdmSimulationResponse simulationResult = simulationService.simulate(simulationInput);
			// Only the first output value of the simulation response is used.
			DmnObject dmnResult = simulationResult.getOutputValue().get(0);
			Object result = convertSimulationResult(dmnResult);
			
			// A null conversion result is recorded as not evaluable rather than as an evaluated
			// decision.
			if (result != null) {
				eventStore.insert(new DmnDecisionEvaluatedEvent(result, activityInstance));
			} else {
				eventStore.insert(new DmnDecisionNotEvaluableEvent(activityInstance));
			}
			
			if (activity.getOutputs() != null) {
				// only the first output receives the result
				for (String key : activity.getOutputs().keySet()) {
					activityInstance.setVariableValue(activity.getOutputs().get(key), result);
					// Which output key comes first depends on the iteration order of the outputs
					// map.
					break; 
				}
			}
		} else {
			eventStore.insert(new DmnDecisionNotEvaluableEvent(activityInstance));
		}
	} catch (NoEnumValueForChoiceException e) {
		// The converter raises this when a choice option has no matching DMN enumeration value.
		// This exception and any other become an error event with a fixed message instead of
		// failing the step.
		createErrorEvent(activityInstance, "The selected choice option does not correspond to an enumeration value defined in the DMN model.");
	} catch (Exception e) {
		log.error("Unknown error during DMN execution", e);
		createErrorEvent(activityInstance, "An unknown error occurred while evaluating the decision model.");
	}

    // onwards
    activityInstance.onwards();
  }

  private void createErrorEvent(ActivityInstanceImpl activityInstance, String logs) {
	EventStore eventStore = resolve(EventStore.class);
	DmnDecisionNotEvaluableEvent event = new DmnDecisionNotEvaluableEvent(activityInstance);
    event.error(true);
    event.logs(logs);
	eventStore.insert(event);
    
  }
  
  private Object convertSimulationResult(DmnObject dmnResult) {
    DmnDecision decision = dmnDiagram.getDecisionById(activity.decisionId);
    DmnType resultType = BdmTypes.from(decision.getRequirementItemDefinition());
    return resultType.fromDmn(dmnZenretorConverter, dmnResult);
  }

  private BdmSimulationRequest collectSimulationInput(ActivityInstanceImpl activityInstance) {
    List<DmnInput> simulationInput = new ArrayList<>();

    DmnDecisionRequirementsGraph graph = 
      JacksonUtil.fromString(
        activity.jsonModel, 
        DmnDecisionRequirementsGraph.class
      );
    
    // The first execution without a diagram id fills it from the graph's root diagram and writes
    // it back onto the task, so later executions reuse it.
    if (activity.diagramId == null) {
      activity.diagramId = graph.getRootDiagramModelId();
    }
    
    for (Map.Entry<String, BindingImpl<Object>> entry : inputBindingImpls.entrySet()) {
      String diagramId;
      String inputId;
      
      // For example, the key loan/amount gives diagram loan and input amount; any text after a
      // second slash is ignored.
      if (entry.getKey().contains("/")) {
        diagramId = entry.getKey().split("/")[0];

        inputId = entry.getKey().split("/")[1];
      } else {
        // keys without a diagram prefix refer to the root diagram
        diagramId = graph.getRootDiagramModelId();
        inputId = entry.getKey();
      }
      
      DmnRequirement inputData;

      try {
        // The requirement is looked up in the root diagram by input id only; an
        // IllegalStateException from the lookup skips that input.
        inputData = dmnDiagram.getRequirementById(inputId);
      } catch (IllegalStateException e) {
        continue;
      }

      DmnType dmnType = BdmTypes.from(inputData.getRequirementItemDefinition());

      BindingImpl<Object> bindingImpl = entry.getValue();
      TypedValueImpl typedValue = activityInstance.getTypedValue(bindingImpl);
      // Inputs whose value is missing or null are left out of the request instead of being sent as
      // empty.
      if (typedValue != null && typedValue.getValue() != null) {
        DmnObject dmnValue = dmnZenretorConverter.toDmnObject(typedValue, dmnType);
        simulationInput.add(new DmnInput(diagramId, inputId, inputId,  dmnValue));
      }
    }
    
    // Partial evaluation is switched off for every request.
    boolean partialEval = false;
    return new BdmSimulationRequest(simulationInput, activity.diagramId, activity.decisionId, partialEval);
  }

  private void parseDmnDiagram() {
    DmnDecisionRequirementsGraph graph = 
      JacksonUtil.fromString(
        activity.jsonModel, 
        DmnDecisionRequirementsGraph.class);
      
    BadRequestException.checkNotNull(
      graph.getRootDiagram(), 
      "There is no root decision in the dmn model graph"
    );    

    this.dmnDiagram = graph.getRootDiagram();
  }

  private void parseDecisionInputs(WorkflowParser parser) {
    // The map is created even when there are no inputs, so collectSimulationInput can iterate it
    // without a null check.
    inputBindingImpls = new HashMap<>();

    if (activity.getInputs() == null) {
      return;
    }

    for (Map.Entry<String, InputParameter> entry : activity.getInputs().entrySet()) {
      String inputId = entry.getKey();
      Binding binding = entry.getValue().getBinding();
      BindingImpl<Object> bindingImpl = parser.parseBinding(binding, inputId);
      
      this.inputBindingImpls.put(inputId, bindingImpl);
    }
  }

  @Override
  public boolean isAsync(ActivityInstanceImpl activityInstance) {
      return false;
  }

  private boolean isValid() {
      return activity.jsonModel != null;
  }

}
