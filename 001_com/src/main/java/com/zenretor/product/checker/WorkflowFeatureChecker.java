package com.zenretor.product.checker;

import com.zenretor.model.license.FeatureCache;
import com.zenretor.model.license.FeatureComponent;
import com.zenretor.product.triggers.Triggers;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.Transition;
import com.zenretor.workflow.api.workflow.Trigger;
import com.zenretor.workflow.api.workflow.diagram.Edge;
import com.zenretor.workflow.api.workflow.diagram.Node;
import com.zenretor.workflow.impl.exceptions.ForbiddenException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Checks if the workflow uses only available Elements (trigger and activities). If there are unavailable triggers, they will be
 * deleted and replaced by an alternative (and available) trigger. The other unavailable elements will be removed from the workflow
 * if it is advised by the boolean properties.
 */
public class WorkflowFeatureChecker extends WorkflowChecker {

  /** The cache containing the available features which shall be checked against */
  private FeatureCache cache;
  /** If a trigger is not available a new trigger will be chosen, if wished. */
  private boolean doReplaceTrigger = false;
  /** If an activity is not available it is removed from the workflow, if wished. */
  private boolean doRemoveActivities = false;

  /**
   * Both removal and replacement default to false, so by default unavailable elements only produce
   * errors.
   */
  public WorkflowFeatureChecker(FeatureCache cache) {
    this.cache = cache;
  }

  @Override
  public void check(AbstractWorkflow workflow) {
    if (workflow == null)  {
      this.addError(I18nUtil.i18n("The workflow is null."));
      return;
    }

    // A null trigger is taken as the manual trigger. A trigger that is not a FeatureComponent gets
    // a null feature, whose handling depends on FeatureCache.hasFeature.
    String triggerFeature;
    if (workflow.getTrigger() == null) {
      triggerFeature = "Trigger.Manual";
    } else if (workflow.getTrigger() instanceof FeatureComponent) {
      triggerFeature = ((FeatureComponent)workflow.getTrigger()).getFeature();
    } else {
      triggerFeature = null;
    }

    if (!this.cache.hasFeature(triggerFeature)) {  // The trigger of the workflow is not available
      if (doReplaceTrigger) {  // A new trigger shall be chosen
        if (this.cache.hasFeature("Trigger.Manual")) { // Use the default trigger, if available
          // A null trigger stands for the manual trigger, matching the lookup above.
          workflow.setTrigger(null);
        } else { // Choose an alternative trigger, if available
          Trigger trigger = Triggers.getFirstAvailableTrigger(this.cache);
          if (trigger != null) {
            workflow.setTrigger(trigger);
          } else {
            this.addError(I18nUtil.i18n("The trigger and no replacement are available."));
          }
        }

      } else {  // The trigger shall not be changed
        this.addError(I18nUtil.i18n("The trigger is not available."));
      }
    }

    if (workflow.getActivities() != null) {  // The workflow has activities which are checked
      // Activities are first collected and removed after the loop, since removing them while
      // iterating the same list would throw ConcurrentModificationException.
      List<Activity> remove = new LinkedList<>();
      for (Activity act : workflow.getActivities()) {  // Check every activity (if it provides information about its feature)
        // Activities that are not FeatureComponents are always treated as available.
        if ((act instanceof FeatureComponent) && !this.cache.hasFeature(((FeatureComponent)act).getFeature())) {  // The feature is not available
          if (doRemoveActivities) {  // The activity is removed afterwards
            remove.add(act);
          } else {
            this.addError(I18nUtil.i18n("The activity type {0} is not available.", act.getClass().getSimpleName()));
          }
        }
      }

      // When removal is on, unavailable activities are removed silently and no error is added for
      // them.
      if (doRemoveActivities) {
        this.removeActivities(workflow, remove);
      }
    }
  }

  @Override
  public void throwIfHasErrors() {
    if (this.hasErrors()) {
      // The main message is followed by a newline and the string form of the error list.
      throw new ForbiddenException(this.getMainErrorMessage()+"\n"+this.getErrors());
    }
  }

  @Override
  protected String getMainErrorMessage() {
    return I18nUtil.i18n("The workflow contains unavailable elements: ");
  }

  /** The activities are deleted from the structure of the workflow with all connected transitions */
  private void removeActivities(AbstractWorkflow workflow, List<Activity> remove) {
    // For each removed activity, also removes its diagram node, every transition that starts or
    // ends at it, and the diagram edges of those transitions.
    for (Activity act : remove) {
      // The Activity is removed
      workflow.getActivities().remove(act);
      removeDiagramNode(workflow, act.getId());

      if (workflow.getTransitions() != null) { // The workflow has transitions
        List<Transition> removeTrans = new LinkedList<>();
        for (Transition trans : workflow.getTransitions()) { // It is checked if transitions are connected to the deleted activity
          // Assumes each activity to remove has a non-null id, since act.getId() is dereferenced
          // here.
          if (act.getId().equals(trans.getFromId()) || act.getId().equals(trans.getToId())) {
            // The Transition is removed
            removeTrans.add(trans);
            removeDiagramEdge(workflow, trans.getId());
          }
        }
        // Transitions are removed after the scan for the same iteration reason as the activities.
        workflow.getTransitions().removeAll(removeTrans);
      }
    }
  }

  /**
   * Removes the node with the given element ID from the diagram, searching nested nodes as well.
   */
  private void removeDiagramNode(AbstractWorkflow workflow, String elementId) {
    if (workflow.getDiagram() != null && workflow.getDiagram().canvas != null && workflow.getDiagram().canvas.children != null
      && elementId != null) {
      removeChildNode(workflow.getDiagram().canvas, elementId);
    }
  }

  /**
   * Depth-first search that removes only the first matching node and returns true once one has
   * been removed.
   */
  private boolean removeChildNode(Node node, String elementId) {
    Iterator<Node> children = node.children.iterator();

    while (children.hasNext()) {
      Node child = children.next(); // check if child matches id
      if (elementId.equals(child.elementId)) {
        children.remove();
        return true;
      }
      if (child.children != null) { // dive into new nested elements
        boolean removed = removeChildNode(child, elementId);
        if (removed) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Removes only the first edge bound to the transition. The return value is not used by the
   * caller.
   */
  private boolean removeDiagramEdge(AbstractWorkflow workflow, String transitionId) {
    if (workflow.getDiagram() != null && workflow.getDiagram().edges != null && transitionId != null) {
      Iterator<Edge> edges = workflow.getDiagram().edges.iterator();
      while (edges.hasNext()) {
        Edge edge = edges.next();
        if (transitionId.equals(edge.transitionId)) {
          edges.remove();
          return true;
        }
      }
    }
    return false;
  }

  public WorkflowFeatureChecker doRemoveActivities(boolean removeActivities) {
    this.doRemoveActivities = removeActivities;
    return this;
  }

  public WorkflowFeatureChecker doReplaceTrigger(boolean replaceTrigger) {
    this.doReplaceTrigger = replaceTrigger;
    return this;
  }
}
