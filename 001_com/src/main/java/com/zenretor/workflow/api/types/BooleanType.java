/*
 * Data type for yes or no values; its Boolean value type makes readBpmnValue read a boolean
 * attribute.
 */
package com.zenretor.workflow.api.types;

import com.zenretor.workflow.api.json.TypeName;

import java.lang.reflect.Type;

/**
 * Yes or no values.
 */
@TypeName("boolean")
public class BooleanType extends DataType {

  public static final BooleanType INSTANCE = new BooleanType();

  @Override
  public Type getValueType() {
    return Boolean.class;
  }
}
