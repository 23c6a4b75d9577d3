package com.zenretor.workflow.api.workflow;

import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.condition.Condition;
import com.zenretor.workflow.api.json.JsonIgnore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A step of a workflow. Its inputs map input keys to bindings, its outputs map output keys to the
 * ids of the variables that receive the values. An activity is also a scope, for nested content.
 */
public class Activity extends Scope {

  protected String id;
  protected String name;
  protected String description;
  /** the transition taken when no condition of the other outgoing transitions holds */
  protected String defaultTransitionId;
  protected Map<String,InputParameter> inputs;
  protected Map<String,String> outputs;
  protected MultiInstance multiInstance;
  /**
   * Outgoing transitions declared with the transitionTo... methods; they move into the enclosing
   * scope when the activity is added to it.
   */
  @JsonIgnore
  protected List<Transition> outgoing;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Activity id(String id) {
    this.id = id;
    return this;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Activity name(String name) {
    this.name = name;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public Activity description(String description) {
    this.description = description;
    return this;
  }

  public String getDefaultTransitionId() {
    return defaultTransitionId;
  }

  public void setDefaultTransitionId(String defaultTransitionId) {
    this.defaultTransitionId = defaultTransitionId;
  }

  public Map<String,InputParameter> getInputs() {
    return inputs;
  }

  public void setInputs(Map<String,InputParameter> inputs) {
    this.inputs = inputs;
  }

  /**
   * Sets the input to a single binding on the given expression.
   */
  public Activity inputExpression(String key, String expression) {
    InputParameter input = new InputParameter();
    input.binding = new Binding<>().expression(expression);
    if (inputs == null) {
      inputs = new LinkedHashMap<>();
    }
    inputs.put(key, input);
    return this;
  }

  public Map<String,String> getOutputs() {
    return outputs;
  }

  public void setOutputs(Map<String,String> outputs) {
    this.outputs = outputs;
  }

  /**
   * Stores the output with the given key in the variable with the given id.
   */
  public Activity output(String key, String outputVariableId) {
    if (outputs == null) {
      outputs = new LinkedHashMap<>();
    }
    outputs.put(key, outputVariableId);
    return this;
  }

  public MultiInstance getMultiInstance() {
    return multiInstance;
  }

  /**
   * Adds a transition to the nested content of this activity.
   */
  public Activity transition(Transition transition) {
    addTransition(transition);
    return this;
  }

  /**
   * Adds a transition with the given id to the nested content of this activity.
   */
  public Activity transition(String id, Transition transition) {
    transition.id = id;
    addTransition(transition);
    return this;
  }

  /**
   * Declares an outgoing transition to the activity with the given id.
   */
  public Activity transitionTo(String toActivityId) {
    Transition transition = new Transition();
    transition.toId = toActivityId;
    return transitionTo(transition);
  }

  /**
   * Declares an outgoing transition; it starts at this activity once the activity is added to a
   * scope.
   */
  public Activity transitionTo(Transition transition) {
    if (outgoing == null) {
      outgoing = new ArrayList<>();
    }
    outgoing.add(transition);
    return this;
  }

  /**
   * Declares an outgoing transition to the activity that is added to the scope after this one.
   */
  public Activity transitionToNext() {
    return transitionTo(new Transition());
  }

  /**
   * Declares an outgoing transition that is only taken when the condition holds.
   */
  public Activity transitionWithConditionTo(Condition condition, String toActivityId) {
    Transition transition = new Transition();
    transition.condition = condition;
    transition.toId = toActivityId;
    return transitionTo(transition);
  }

  /**
   * Reads the attributes common to all activities, then the inputs, outputs and multi-instance
   * settings from the extension elements.
   */
  public void readBpmn(BpmnReader r) {
    this.id = r.readStringAttributeBpmn("id");
    this.name = r.readStringAttributeBpmn("name");
    this.defaultTransitionId = r.readStringAttributeBpmn("default");

    r.startExtensionElements();
    for (XmlElement inputXml : r.readElementsZenretor("input")) {
      r.startElement(inputXml);
      InputParameter input = new InputParameter();
      input.binding = r.readBinding("binding", Object.class);
      List<Binding<Object>> bindings = r.readBindings("bindings");
      input.bindings = (bindings != null && !bindings.isEmpty()) ? new ArrayList<>(bindings) : null;
      if (inputs == null) {
        inputs = new LinkedHashMap<>();
      }
      inputs.put(r.readStringAttributeZenretor("key"), input);
      r.endElement();
    }
    for (XmlElement outputXml : r.readElementsZenretor("output")) {
      r.startElement(outputXml);
      output(r.readStringAttributeZenretor("key"), r.readStringAttributeZenretor("variableId"));
      r.endElement();
    }
    XmlElement multiInstanceXml = r.readElementZenretor("multiInstance");
    if (multiInstanceXml != null) {
      r.startElement(multiInstanceXml);
      multiInstance = new MultiInstance();
      XmlElement variableXml = r.readElementZenretor("variable");
      if (variableXml != null) {
        r.startElement(variableXml);
        multiInstance.variable = new Variable();
        multiInstance.variable.readBpmn(r);
        r.endElement();
      }
      List<Binding<Object>> values = r.readBindings("value");
      multiInstance.values = (values != null && !values.isEmpty()) ? values : null;
      r.endElement();
    }
    r.endExtensionElements();
  }

  /**
   * Mirror of readBpmn. The extension elements are only written when there are inputs, outputs or
   * multi-instance settings.
   */
  public void writeBpmn(BpmnWriter w) {
    if (id != null) {
      w.writeIdAttributeBpmn("id", id);
    }
    if (name != null) {
      w.writeStringAttributeBpmn("name", name);
    }
    if (defaultTransitionId != null) {
      w.writeIdAttributeBpmn("default", defaultTransitionId);
    }

    boolean hasInputs = inputs != null && !inputs.isEmpty();
    boolean hasOutputs = outputs != null && !outputs.isEmpty();
    if (hasInputs || hasOutputs || multiInstance != null) {
      w.startExtensionElements();
      if (hasInputs) {
        for (Map.Entry<String,InputParameter> input : inputs.entrySet()) {
          w.startElementZenretor("input");
          w.writeStringAttributeZenretor("key", input.getKey());
          InputParameter parameter = input.getValue();
          if (parameter != null && parameter.binding != null) {
            w.writeBinding("binding", parameter.binding);
          }
          if (parameter != null && parameter.bindings != null && !parameter.bindings.isEmpty()) {
            w.writeBindings("bindings", parameter.bindings);
          }
          w.endElement();
        }
      }
      if (hasOutputs) {
        for (Map.Entry<String,String> output : outputs.entrySet()) {
          w.startElementZenretor("output");
          w.writeStringAttributeZenretor("key", output.getKey());
          w.writeStringAttributeZenretor("variableId", output.getValue());
          w.endElement();
        }
      }
      if (multiInstance != null) {
        w.startElementZenretor("multiInstance");
        if (multiInstance.variable != null) {
          multiInstance.variable.writeBpmn(w);
        }
        if (multiInstance.values != null && !multiInstance.values.isEmpty()) {
          w.writeBindings("value", multiInstance.values);
        }
        w.endElement();
      }
      w.endExtensionElements();
    }
  }
}
