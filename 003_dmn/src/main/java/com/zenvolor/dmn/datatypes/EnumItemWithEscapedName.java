package com.zenvolor.dmn.datatypes;

/**
 * An enumeration item name together with its escaped form, which UniqueNamer turns into a unique
 * Java identifier. The escaped name starts out as the name itself.
 */
public class EnumItemWithEscapedName {

  private final String name;
  private String escapedName;

  public EnumItemWithEscapedName(String name) {
    this.name = name;
    this.escapedName = name;
  }

  public String getName() {
    return name;
  }

  public String getEscapedName() {
    return escapedName;
  }

  public void setEscapedName(String escapedName) {
    this.escapedName = escapedName;
  }
}
