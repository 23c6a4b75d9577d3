package com.zenvolor.dmn.data;

import java.util.Objects;

/**
 * The value given for one input data element of a diagram. An empty diagram id stands for the
 * root diagram.
 */
public class DmnInput {

  private String diagramId;
  private String id;
  private String name;
  private DmnObject value;

  @SuppressWarnings("unused")
  private DmnInput() {
    // required for Jackson
  }

  public DmnInput(String diagramId, String id, String name, DmnObject value) {
    this.diagramId = diagramId;
    this.id = id;
    this.name = name;
    this.value = value;
  }

  public String getDiagramId() {
    return diagramId;
  }

  public String getId() {
    return id;
  }

  public DmnObject getValue() {
    return value;
  }

  @Override
  public int hashCode() {
    return Objects.hash(diagramId, id, name, value);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    DmnInput other = (DmnInput) obj;
    return Objects.equals(diagramId, other.diagramId) && Objects.equals(id, other.id)
        && Objects.equals(name, other.name) && Objects.equals(value, other.value);
  }
}
