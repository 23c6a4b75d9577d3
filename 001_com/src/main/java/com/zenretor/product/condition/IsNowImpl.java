/*
 * True only when the normalized bound date equals the normalized current time exactly, so
 * normalization decides how coarse "now" is.
 */
package com.zenretor.product.condition;

import com.zenretor.workflow.api.condition.Condition;

import org.joda.time.LocalDateTime;

public class IsNowImpl extends SingleBindingDateConditionImpl<IsNow> {

  @Override
  protected boolean eval(LocalDateTime dateValue, LocalDateTime now) {
    return dateValue.isEqual(now);
  }

  @Override
  public Class<? extends Condition> getApiType() {
    return IsNow.class;
  }


}
