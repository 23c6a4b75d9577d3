/*
 * True when the bound date, normalized in the same way as the current time, lies strictly after
 * now; an equal moment gives false.
 */
package com.zenretor.product.condition;

import com.zenretor.workflow.api.condition.Condition;

import org.joda.time.LocalDateTime;

public class IsFutureImpl extends SingleBindingDateConditionImpl<IsFuture> {

  @Override
  protected boolean eval(LocalDateTime dateValue, LocalDateTime now) {
    return dateValue.isAfter(now);
  }

  @Override
  public Class<? extends Condition> getApiType() {
    return IsFuture.class;
  }
}
