/*
 * Decides whether the left date operand falls strictly after the right one. compare deals with
 * null operands first, then compares only when both typed values carry a DateTypeImpl type,
 * normalizing both dates before calling eval. eval is the single hook for the ordering itself, so
 * IsBeforeImpl reuses all the null and type checks and overrides only eval and the symbol.
 */
package com.zenretor.product.condition;

import com.zenretor.util.TimeUtil;
import com.zenretor.workflow.api.condition.Condition;
import com.zenretor.workflow.api.types.DateType;
import com.zenretor.workflow.impl.conditions.ComparatorImpl;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.data.types.DateTypeImpl;
import com.zenretor.workflow.impl.workflowinstance.ScopeInstanceImpl;

import org.joda.time.LocalDateTime;

public class IsAfterImpl extends ComparatorImpl {

  @Override
  public boolean compare(TypedValueImpl leftTypedValue, TypedValueImpl rightTypedValue, ScopeInstanceImpl scopeInstance) {
    Object leftValue = (leftTypedValue != null ? leftTypedValue.getValue() : null);
    Object rightValue = (rightTypedValue != null ? rightTypedValue.getValue() : null);
    
    // Two missing values count as a match, while exactly one missing value never does.
    if (leftValue == null && rightValue == null) { 
        return true;
    } else if (leftValue != null && rightValue == null) {
        return false;
    } else if (leftValue == null && rightValue != null) {
        return false;
    }
    
    /* 
     * check if data type of left and right binding is DateType
     * compare only if both are date of type LocalDateTime
     */
    if (leftTypedValue.getType() != null && (leftTypedValue.getType() instanceof DateTypeImpl)
          && rightTypedValue.getType() != null && (rightTypedValue.getType() instanceof DateTypeImpl)) {
      // The left operand's date type drives normalization of both sides, so the two values are
      // normalized the same way even when the right side's type differs.
      DateType dateType = (DateType) leftTypedValue.getType().getDataType();
      LocalDateTime leftDateValue = TimeUtil.normalizeDateValue(dateType, (LocalDateTime) leftValue);
      LocalDateTime rightDateValue = TimeUtil.normalizeDateValue(dateType, (LocalDateTime) rightValue);
      return eval(leftDateValue, rightDateValue);
    }

    return false;
  }

  protected boolean eval(LocalDateTime leftDateValue, LocalDateTime rightDateValue) {
     return leftDateValue.isAfter(rightDateValue);
  }

  @Override
  public String getComparatorSymbol() {
    return "<is-after>";
  }

  @Override
  public Class<? extends Condition> getApiType() {
    return IsAfter.class;
  }

}
