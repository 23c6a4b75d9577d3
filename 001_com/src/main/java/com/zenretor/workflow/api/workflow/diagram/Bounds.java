package com.zenretor.workflow.api.workflow.diagram;

/**
 * The rectangle a node takes on the diagram.
 */
public class Bounds {

  public Point upperLeft;
  public Point lowerRight;
}
