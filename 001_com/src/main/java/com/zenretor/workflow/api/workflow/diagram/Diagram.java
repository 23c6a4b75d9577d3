package com.zenretor.workflow.api.workflow.diagram;

import java.util.List;

/**
 * The drawing of a workflow: a canvas node holding the shapes, and the edges between them. The
 * version counts the changes made to the drawing.
 */
public class Diagram {

  public String id;
  public Long version;
  public Node canvas;
  public List<Edge> edges;

  public Diagram edges(List<Edge> edges) {
    this.edges = edges;
    return this;
  }

  public Diagram version(long version) {
    this.version = version;
    return this;
  }

  public boolean hasChildren() {
    return canvas != null && canvas.hasChildren();
  }

  public boolean hasEdges() {
    return edges != null && !edges.isEmpty();
  }

  /**
   * Removes the edges drawn for the transition with the given id.
   */
  public void removeEdge(String transitionId) {
    if (edges != null && transitionId != null) {
      edges.removeIf(edge -> transitionId.equals(edge.transitionId));
    }
  }
}
