/*
 * Marks the diagram node of each ProductSubProcess activity as collapsed by calling
 * expanded(false) on it. Activities whose node is not found are skipped.
 */
package com.zenretor.product.checker;

import com.zenretor.product.activities.ProductSubProcess;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.diagram.Node;

import java.util.Objects;

public class SubProcessCollapser {

  public void process(AbstractWorkflow workflow) {
    if (workflow.getActivities() != null) {
      workflow.getActivities().stream() //
        .filter(activity -> activity instanceof ProductSubProcess) //
        .map(activity -> findNodeById(workflow, activity.getId())) //
        .filter(Objects::nonNull) //
        .forEach(node -> node.expanded(false));
    }
  }

  private Node findNodeById(AbstractWorkflow workflow, String elementId) {
    if (workflow.getDiagram() != null && workflow.getDiagram().canvas.hasChildren()) {
      // Only direct children of the canvas are searched, so a node nested inside another node is
      // never found and keeps its state. The first child whose elementId matches is used.
      return workflow.getDiagram().canvas.children.stream() //
        .filter(node -> elementId.equals(node.elementId)) //
        .findFirst() //
        .orElse(null);
    }
    return null;
  }
}
