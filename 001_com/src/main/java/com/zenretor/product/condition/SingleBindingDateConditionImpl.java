/*
 * Evaluates one date binding against the current clock. eval(ScopeInstanceImpl) resolves the left
 * binding in the scope and rejects anything that is not a non-null value of DateTypeImpl type. It
 * normalizes both the value and Time.now() with the same date type, then hands the pair to the
 * abstract two-argument eval that each subclass supplies.
 */
package com.zenretor.product.condition;

import com.zenretor.util.TimeUtil;
import com.zenretor.workflow.api.condition.SingleBindingCondition;
import com.zenretor.workflow.api.types.DateType;
import com.zenretor.workflow.impl.conditions.SingleBindingConditionImpl;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.data.types.DateTypeImpl;
import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflowinstance.ScopeInstanceImpl;

import org.joda.time.LocalDateTime;

/**
 * Base for conditions that compare a single date binding against the current time.
 */
public abstract class SingleBindingDateConditionImpl<T extends SingleBindingCondition> extends SingleBindingConditionImpl<T> {
  
  @Override
  public boolean eval(ScopeInstanceImpl scopeInstance) {
    TypedValueImpl typedValue = scopeInstance.getTypedValue(left);
    
    // A missing binding, a null value or a non-date type makes the condition false instead of
    // throwing.
    if(typedValue == null || typedValue.getValue() == null || typedValue.getType() == null
        || !(typedValue.getType() instanceof DateTypeImpl)) {
      return false;
    }
    LocalDateTime dateTime = normalizeDate((DateTypeImpl)typedValue.getType(), (LocalDateTime)typedValue.getValue());
    // Normalizing now with the value's own type keeps exact comparisons such as IsNowImpl's
    // equality on equal footing.
    LocalDateTime now = normalizeDate((DateTypeImpl)typedValue.getType(), Time.now());
    return eval(dateTime, now);
  }
  
  protected abstract boolean eval(LocalDateTime dateValue, LocalDateTime now);
  
  @Override
  protected boolean eval(Object value) {
    return false;
  }
  
  protected LocalDateTime normalizeDate(DateTypeImpl type, LocalDateTime value) {
    DateType dateType = type.getDataType();
    return TimeUtil.normalizeDateValue(dateType, value);
  }
}
