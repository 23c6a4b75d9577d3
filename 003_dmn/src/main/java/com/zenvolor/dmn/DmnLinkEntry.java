package com.zenvolor.dmn;

import com.zenvolor.dmn.decision.DmnDecision;

/**
 * Points at one decision of a diagram: the model is the diagram id, the shape the decision id.
 */
public class DmnLinkEntry {

  private String model;
  private String shape;

  DmnLinkEntry() {
  }

  private DmnLinkEntry(String model, String shape) {
    this.model = model;
    this.shape = shape;
  }

  public static DmnLinkEntry from(DmnDecision decision) {
    return new DmnLinkEntry(decision.getDiagram().getId(), decision.getId());
  }

  public String getModel() {
    return model;
  }

  public String getShape() {
    return shape;
  }
}
