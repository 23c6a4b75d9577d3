package com.zenvolor.dmn.data.basic;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * An item of an enumeration. Its value is the item id, by which items are equal; the name is for
 * display. A null id makes the object null.
 */
@JsonTypeName("enumeration")
public class DmnEnumeration extends DmnPrimitiveObject {

  @JsonInclude(JsonInclude.Include.ALWAYS)
  private String value;

  private String name;

  public DmnEnumeration() {
  }

  public DmnEnumeration(String id, String name) {
    this.value = id;
    this.name = name;
  }

  /**
   * The id of the item.
   */
  @Override
  public String getValue() {
    return value;
  }

  /**
   * The name of the item.
   */
  @Override
  public DmnString asDmnString() {
    return new DmnString(name);
  }
}
