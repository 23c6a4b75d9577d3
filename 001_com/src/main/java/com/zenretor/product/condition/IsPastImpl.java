/*
 * Tests whether a bound date lies strictly before the current time; the base class does lookup,
 * type checks and normalization, and only the ordering lives here.
 */
package com.zenretor.product.condition;

import com.zenretor.workflow.api.condition.Condition;
import com.zenretor.workflow.impl.data.DataTypeImpl;

import org.joda.time.LocalDateTime;

public class IsPastImpl extends SingleBindingDateConditionImpl<IsPast> {
  protected DataTypeImpl type;
  
  @Override
  public Class<? extends Condition> getApiType() {
    return IsPast.class;
  }

  @Override
  protected boolean eval(LocalDateTime dateValue, LocalDateTime now) {
    return dateValue.isBefore(now);
  }
}
