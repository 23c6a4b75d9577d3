package com.zenretor.workflow.api.workflow.diagram;

/**
 * A position on the diagram.
 */
public class Point {

  public double x;
  public double y;
}
