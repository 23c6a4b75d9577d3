package com.zenretor.workflow.api.workflow;

import java.util.ArrayList;
import java.util.List;

/**
 * An element that contains activities, the transitions between them and variables: a workflow or
 * an activity with nested content.
 */
public class Scope extends Element {

  protected List<Activity> activities;
  protected List<Transition> transitions;
  protected List<Variable> variables;

  public List<Activity> getActivities() {
    return activities;
  }

  public void setActivities(List<Activity> activities) {
    this.activities = activities;
  }

  public List<Transition> getTransitions() {
    return transitions;
  }

  public void setTransitions(List<Transition> transitions) {
    this.transitions = transitions;
  }

  public List<Variable> getVariables() {
    return variables;
  }

  public void setVariables(List<Variable> variables) {
    this.variables = variables;
  }

  /**
   * Appends the activity. Transitions of the previously added activity that have no target yet
   * (see {@link Activity#transitionToNext()}) now end at this activity, and the transitions
   * declared on the activity itself move into this scope, starting at the activity.
   */
  protected void addActivity(Activity activity) {
    if (activities == null) {
      activities = new ArrayList<>();
    }
    if (!activities.isEmpty() && transitions != null) {
      String previousId = activities.get(activities.size() - 1).getId();
      for (Transition transition : transitions) {
        if (transition.toId == null && previousId != null && previousId.equals(transition.fromId)) {
          transition.toId = activity.getId();
        }
      }
    }
    activities.add(activity);
    if (activity.outgoing != null) {
      for (Transition transition : activity.outgoing) {
        transition.fromId = activity.getId();
        addTransition(transition);
      }
      activity.outgoing = null;
    }
  }

  protected void addTransition(Transition transition) {
    if (transitions == null) {
      transitions = new ArrayList<>();
    }
    transitions.add(transition);
  }

  protected void addVariable(Variable variable) {
    if (variables == null) {
      variables = new ArrayList<>();
    }
    variables.add(variable);
  }
}
