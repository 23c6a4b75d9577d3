package com.zenretor.workflow.api.workflow.diagram;

import java.util.List;

/**
 * A shape on the diagram, drawn for the workflow element with id elementId. Nodes nest: the
 * canvas holds the shapes of the activities, an expanded sub-process holds its own.
 */
public class Node {

  public String id;
  public String elementId;
  public Bounds bounds;
  public Boolean expanded;
  public List<Node> children;

  public Node expanded(boolean expanded) {
    this.expanded = expanded;
    return this;
  }

  public Node children(List<Node> children) {
    this.children = children;
    return this;
  }

  public boolean hasChildren() {
    return children != null && !children.isEmpty();
  }
}
