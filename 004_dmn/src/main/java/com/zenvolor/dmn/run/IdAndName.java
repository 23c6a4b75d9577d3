package com.zenvolor.dmn.run;

import java.util.Objects;

/**
 * Names an element (input, decision, slot) of a diagram: its id, the id of its diagram (the
 * parent) and its display name. Element ids are unique only within a diagram, so two of these are
 * equal when parent id and element id are; the name is for messages only.
 */
public class IdAndName {

  private String parentId;
  private String elementId;
  private String name;

  @SuppressWarnings("unused")
  private IdAndName() {
    // required for Jackson
  }

  /**
   * An element known by its id only, for example a slot of a composite.
   */
  public IdAndName(String elementId) {
    this(null, elementId, null);
  }

  public IdAndName(String parentId, String elementId, String name) {
    this.parentId = parentId;
    this.elementId = elementId;
    this.name = name;
  }

  public String getParentId() {
    return parentId;
  }

  public String getElementId() {
    return elementId;
  }

  public String getName() {
    return name;
  }

  @Override
  public int hashCode() {
    return Objects.hash(parentId, elementId);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    IdAndName other = (IdAndName) obj;
    return Objects.equals(parentId, other.parentId) && Objects.equals(elementId, other.elementId);
  }

  @Override
  public String toString() {
    return "'" + name + "' (" + (parentId == null ? "" : parentId + "/") + elementId + ")";
  }
}
