/*
 * Enumerates the data types that item definitions carry. toString gives the lower-case constant
 * name, e.g. EXTERNAL_ENUMERATION becomes external_enumeration, and the predicates group related
 * types.
 */
package com.zenvolor.dmn.expr.types;

public enum LiteralDataType {

  NULL, 
  NUMBER, 
  STRING, 
  BOOLEAN, 
  ENUMERATION, 
  HIERARCHY,
  DATE, 
  TIME, 
  DATETIME, 
  EXTERNAL, 
  EXTERNAL_ENUMERATION, 
  EXTERNAL_HIERARCHY,
  COMPLEX, 
  NONE;

  /**
   * The default is NONE, not NULL.
   */
  public static final LiteralDataType DEFAULT_TYPE = LiteralDataType.NONE;

  @Override
  public String toString() {
    return super.toString().toLowerCase();
  }

  public boolean isTemporal() {
    return this.equals(DATE) || this.equals(DATETIME) ||  this.equals(TIME);
  }

  public boolean isEnumeration() {
    // Counts both local and external variants.
    return this.equals(EXTERNAL_ENUMERATION) || this.equals(ENUMERATION);
  }

  public boolean isHierarchy() {
    return this.equals(EXTERNAL_HIERARCHY) || this.equals(HIERARCHY);
  }
  
}
