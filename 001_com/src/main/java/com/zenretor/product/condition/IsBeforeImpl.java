package com.zenretor.product.condition;

import com.zenretor.workflow.api.condition.Condition;

import org.joda.time.LocalDateTime;

/**
 * Comparator condition to test if the date on the left of the condition happens before the date on the
 * right of the condition.
 * <pre>
 * {@code condition =
      new IsBefore()
        .left("${ instance.someDataField }")
        .right("2017-03-25T22:30:00"));
 * }
 * </pre>
 */
public class IsBeforeImpl extends IsAfterImpl {

  /**
   * Inherits the null and date-type checks from IsAfterImpl. Only the direction of the strict
   * comparison changes here.
   */
  @Override
  protected boolean eval(LocalDateTime leftDateValue, LocalDateTime rightDateValue) {
     return leftDateValue.isBefore(rightDateValue);
  }

  @Override
  public String getComparatorSymbol() {
    return "<is-before>";
  }

  @Override
  public Class<? extends Condition> getApiType() {
    return IsBefore.class;
  }

}
