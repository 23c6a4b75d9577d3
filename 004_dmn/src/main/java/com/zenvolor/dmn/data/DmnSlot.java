/*
 * Holds the id, name and value of one slot; equality and hash code use all three fields, while the
 * text form shows only name and value.
 */
package com.zenvolor.dmn.data;

import java.util.Objects;

/**
 * One named slot of a composite value.
 */
public class DmnSlot {

  private String id;
  private String name;
  private DmnObject value;

  /**
   * Jackson uses this constructor and then fills the fields itself.
   */
  @SuppressWarnings("unused")
  private DmnSlot() {
    // required for Jackson
  }

  public DmnSlot(String id, String name, DmnObject value) {
    this.id = id;
    this.name = name;
    this.value = value;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public DmnObject getValue() {
    return value;
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, name, value);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    DmnSlot other = (DmnSlot) obj;
    return Objects.equals(id, other.id) && Objects.equals(name, other.name) && Objects.equals(value, other.value);
  }

  @Override
  public String toString() {
    // The value is rendered by its own toString, which for objects built on DmnAbstractObject is
    // their DMN string.
    return name + "=" + value;
  }
}
