/*
 * Renders money values as their amount rounded to two decimals followed by the currency code. Any
 * value that is not a Money falls back to the base type's text.
 */
package com.zenretor.workflow.impl.data.types;

import com.zenretor.workflow.api.model.Money;
import com.zenretor.workflow.api.types.MoneyType;
import com.zenretor.workflow.impl.data.AbstractDataType;
import com.zenretor.workflow.impl.template.Hints;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amounts with a currency, shown as the amount with two decimals and the currency, e.g.
 * "12.50 EUR".
 */
public class MoneyTypeImpl extends AbstractDataType<MoneyType> {

  public MoneyTypeImpl() {
    super(MoneyType.INSTANCE);
  }

  @Override
  public String convertInternalToText(Object value, Hints hints) {
    if (!(value instanceof Money)) {
      return super.convertInternalToText(value, hints);
    }
    Money money = (Money) value;
    // Rounds half up: an amount that prints as 12.5 becomes "12.50", and 12.345 becomes "12.35". A
    // null amount gives "".
    String amount = money.getAmount() != null
      ? BigDecimal.valueOf(money.getAmount()).setScale(2, RoundingMode.HALF_UP).toPlainString()
      : "";
    // The trim keeps a currency with no amount as "EUR" rather than " EUR". With no currency, only
    // the amount is returned, possibly "".
    return money.getCurrency() != null ? (amount + " " + money.getCurrency()).trim() : amount;
  }

  @Override
  public boolean isStatic() {
    return true;
  }
}
