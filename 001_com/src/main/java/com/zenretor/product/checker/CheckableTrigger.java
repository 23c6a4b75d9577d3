package com.zenretor.product.checker;

/**
 * A trigger that also reports whether more than one workflow may use it.
 */
public interface CheckableTrigger extends Checkable {

  /**
   * Is the trigger allowed to be used multiple times. E.g. mail trigger can be used just once.
   */
  boolean canBeReused(WorkflowReferenceContext context);
}
