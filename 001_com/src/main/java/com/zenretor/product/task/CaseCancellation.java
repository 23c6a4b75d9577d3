/*
 * Carries a single reason string; the no-argument constructor leaves it null.
 */
package com.zenretor.product.task;

public class CaseCancellation {

  public String reason;

  public CaseCancellation() {

  }

  public CaseCancellation(String reason) {
    this.reason = reason;
  }

}
