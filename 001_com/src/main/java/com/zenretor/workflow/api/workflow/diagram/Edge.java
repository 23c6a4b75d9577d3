package com.zenretor.workflow.api.workflow.diagram;

import java.util.List;

/**
 * The line drawn for the transition with id transitionId, from the node fromId to the node toId
 * through its dockers.
 */
public class Edge {

  public String id;
  public String transitionId;
  public String fromId;
  public String toId;
  public List<Point> dockers;

  public boolean hasDockers() {
    return dockers != null && !dockers.isEmpty();
  }
}
