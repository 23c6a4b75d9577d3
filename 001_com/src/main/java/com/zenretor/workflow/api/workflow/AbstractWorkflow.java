package com.zenretor.workflow.api.workflow;

import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.workflow.diagram.Diagram;

import java.util.List;

/**
 * A workflow definition: its activities, transitions and variables, the trigger that starts it
 * and the diagram it is drawn with.
 */
public class AbstractWorkflow extends Scope {

  protected WorkflowId id;
  protected String name;
  protected String description;
  protected Trigger trigger;
  protected Boolean enableCases;
  protected Diagram diagram;
  /** the id of the editor workflow this workflow was published from */
  protected String sourceWorkflowId;

  public WorkflowId getId() {
    return id;
  }

  public void setId(WorkflowId id) {
    this.id = id;
  }

  public AbstractWorkflow id(WorkflowId id) {
    this.id = id;
    return this;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public AbstractWorkflow name(String name) {
    this.name = name;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public AbstractWorkflow description(String description) {
    this.description = description;
    return this;
  }

  public Trigger getTrigger() {
    return trigger;
  }

  public void setTrigger(Trigger trigger) {
    this.trigger = trigger;
  }

  public AbstractWorkflow trigger(Trigger trigger) {
    this.trigger = trigger;
    return this;
  }

  public Boolean isEnableCases() {
    return enableCases;
  }

  public Diagram getDiagram() {
    return diagram;
  }

  public void setDiagram(Diagram diagram) {
    this.diagram = diagram;
  }

  public String getSourceWorkflowId() {
    return sourceWorkflowId;
  }

  /**
   * Adds the activity; see {@link Scope#addActivity(Activity)} for the transitions it brings.
   */
  public AbstractWorkflow activity(Activity activity) {
    addActivity(activity);
    return this;
  }

  public AbstractWorkflow activity(String id, Activity activity) {
    activity.id(id);
    addActivity(activity);
    return this;
  }

  public AbstractWorkflow transition(Transition transition) {
    addTransition(transition);
    return this;
  }

  public AbstractWorkflow transition(String id, Transition transition) {
    transition.id = id;
    addTransition(transition);
    return this;
  }

  public AbstractWorkflow variable(Variable variable) {
    addVariable(variable);
    return this;
  }

  public AbstractWorkflow variable(String id, DataType type) {
    addVariable(new Variable().id(id).type(type));
    return this;
  }

  /**
   * Searches the activities of this workflow and their nested activities, depth first. Null if no
   * activity has the id.
   */
  public Activity findActivity(String activityId) {
    return findActivity(activities, activityId);
  }

  private static Activity findActivity(List<Activity> activities, String activityId) {
    if (activities != null && activityId != null) {
      for (Activity activity : activities) {
        if (activityId.equals(activity.getId())) {
          return activity;
        }
        Activity nested = findActivity(activity.getActivities(), activityId);
        if (nested != null) {
          return nested;
        }
      }
    }
    return null;
  }

  /**
   * Searches the variables declared on the workflow itself. Null if no variable has the id.
   */
  public Variable findVariable(String variableId) {
    if (variables != null && variableId != null) {
      for (Variable variable : variables) {
        if (variableId.equals(variable.getId())) {
          return variable;
        }
      }
    }
    return null;
  }

  /**
   * Reads the process id and name, and enableCases unless a subclass has read it already. Subclasses
   * read their other extension elements themselves.
   */
  public void readBpmn(BpmnReader r) {
    String bpmnId = r.readStringAttributeBpmn("id");
    this.id = bpmnId != null ? new WorkflowId(bpmnId) : null;
    this.name = r.readStringAttributeBpmn("name");
    r.startExtensionElements();
    String enableCases = r.readStringValue("enableCases");
    r.endExtensionElements();
    if (enableCases != null) {
      this.enableCases = Boolean.valueOf(enableCases);
    }
  }

  public void writeBpmn(BpmnWriter w) {
    if (id != null) {
      w.writeIdAttributeBpmn("id", id.getInternal());
    }
    if (name != null) {
      w.writeStringAttributeBpmn("name", name);
    }
  }
}
