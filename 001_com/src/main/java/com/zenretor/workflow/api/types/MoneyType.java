/*
 * Data type for amounts with a currency; values are read from JSON as Money, while readBpmnValue
 * returns the raw attribute text.
 */
package com.zenretor.workflow.api.types;

import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.model.Money;

import java.lang.reflect.Type;

/**
 * Amounts with a currency.
 */
@TypeName("money")
public class MoneyType extends DataType {

  public static final MoneyType INSTANCE = new MoneyType();

  @Override
  public Type getValueType() {
    return Money.class;
  }
}
