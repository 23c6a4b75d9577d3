package com.zenvolor.dmn.itemdefinitions;

import java.util.Comparator;
import java.util.Objects;

/**
 * One item of an enumeration item definition. Items are equal by id; they sort by name, then id.
 */
public class DmnEnumItem implements Comparable<DmnEnumItem> {

  private static final Comparator<DmnEnumItem> ORDER = Comparator
      .comparing(DmnEnumItem::getName, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
      .thenComparing(DmnEnumItem::getId, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

  private String id;
  private String name;

  public DmnEnumItem() {
  }

  public DmnEnumItem(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  /**
   * The title shown for the item, which is its name.
   */
  public String getTitle() {
    return name;
  }

  @Override
  public int compareTo(DmnEnumItem other) {
    return ORDER.compare(this, other);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof DmnEnumItem)) {
      return false;
    }
    return Objects.equals(id, ((DmnEnumItem) obj).id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return name;
  }
}
