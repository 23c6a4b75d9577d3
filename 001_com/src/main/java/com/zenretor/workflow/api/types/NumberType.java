package com.zenretor.workflow.api.types;

import com.zenretor.workflow.api.json.TypeName;

import java.lang.reflect.Type;

/**
 * Numbers, read from JSON as the number they are.
 */
@TypeName("number")
public class NumberType extends DataType {

  public static final NumberType INSTANCE = new NumberType();

  @Override
  public Type getValueType() {
    return Number.class;
  }
}
