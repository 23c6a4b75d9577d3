/*
 * Ranks severities by declaration order, from compatible (lowest) to incompatible (highest);
 * isHigher compares ordinals.
 */
package com.zenretor.product.integration.connector.changes;

public enum ChangeSeverity {
  compatible,
  unknown,
  incompatible;

  public boolean isHigher(String severity) {
    return isHigher(Enum.valueOf(ChangeSeverity.class, severity));
  }

  public boolean isHigher(ChangeSeverity other) {
    return ordinal() > other.ordinal();
  }

}
